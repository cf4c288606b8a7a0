/*
 * Pairs a user with text into one chat message of the type fixed at construction, once for each
 * user and text pair.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.functions.BiFunction
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.ui.chating.ChatRoomFragment.ChatMessageItem as ChatMessage

class MessageBuilder(private val type: Int) : BiFunction<User, String, ChatMessage> {
    override fun apply(user: User, text: String): ChatMessage {
        return ChatMessage(type, user, text)
    }
}
