/*
 * Writes one chat line: the sender's nickname in half-transparent white, then the message in bold.
 */
package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.vvlive.android.ui.chating.ChatRoomFragment.ChatMessageItem as ChatMessage
import xy.ixbero.vvlive.android.util.SpanBuilder

class UserMessageWriter : (SpanBuilder) -> Unit {
    private val message: ChatMessage

    constructor(message: ChatMessage) {
        this.message = message
    }

    override fun invoke(spanBuilder: SpanBuilder) {
        spanBuilder.run {
            // Two spaces follow the colon here, and a null user or nickname appears as "null".
            appendColored(0x80FFFFFF.toInt(), "${message.user?.nickname} :  ")
            appendBold(message.message)
        }
    }
}
