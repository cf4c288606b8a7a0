/*
 * Turns a user into a type-5 chat message whose text wraps the face config's name, for example
 * "smile" gives "[/smile]".
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.face.cache.WebpConfig
import xy.ixbero.vvlive.android.ui.chating.ChatRoomFragment.ChatMessageItem as ChatMessage
import kotlin.jvm.internal.Ref

class FaceMessageMapper : Function<User, ChatMessage> {
    private val config: WebpConfig
    private val ref: Ref.ObjectRef<Any?>

    constructor(config: WebpConfig, ref: Ref.ObjectRef<Any?>) {
        this.config = config
        this.ref = ref
    }

    override fun apply(it: User): ChatMessage {
        val message = ChatMessage(5, it, "[/${config.name}]")
        // Read when each user is mapped, so a message carries whatever the shared ref holds at
        // that moment, not at construction.
        message.extra = ref.element
        return message
    }
}
