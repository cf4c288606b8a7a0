/*
 * Writes only the sender prefix "nickname : " in half-transparent white (0x80FFFFFF); a null user
 * or nickname appears as "null : ".
 */
package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.vvlive.android.ui.chating.ChatRoomFragment.ChatMessageItem as ChatMessage
import xy.ixbero.vvlive.android.util.SpanBuilder

class SenderPrefixWriter : (SpanBuilder) -> Unit {
    private val message: ChatMessage

    constructor(message: ChatMessage) {
        this.message = message
    }

    override fun invoke(spanBuilder: SpanBuilder) {
        spanBuilder.run {
            appendColored(0x80FFFFFF.toInt(), "${message.user?.nickname} : ")
        }
    }
}
