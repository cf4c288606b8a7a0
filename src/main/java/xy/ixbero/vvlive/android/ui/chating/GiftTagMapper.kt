/*
 * Turns a user into a type-6 chat message whose text wraps the config's name, for example "rose"
 * gives "[/rose]".
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.face.cache.WebpConfig
import xy.ixbero.vvlive.android.ui.chating.ChatRoomFragment.ChatMessageItem as ChatMessage
import kotlin.jvm.internal.Ref

class GiftTagMapper : Function<User, ChatMessage> {
    private val config: WebpConfig
    private val ref: Ref.ObjectRef<Any?>

    constructor(config: WebpConfig, ref: Ref.ObjectRef<Any?>) {
        this.config = config
        this.ref = ref
    }

    override fun apply(it: User): ChatMessage {
        val message = ChatMessage(6, it, "[/${config.name}]")
        // Read when each user is mapped, so each message carries the shared ref's value at that
        // moment, not at construction.
        message.extra = ref.element
        return message
    }

}
