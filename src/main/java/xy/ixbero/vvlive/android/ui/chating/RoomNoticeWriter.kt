/*
 * Writes a room notice into a span builder: a fixed label in opaque color 0xFFFFBD08, followed by
 * the message text with no styling.
 */
package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.vvlive.android.ui.chating.ChatRoomFragment.ChatMessageItem as ChatMessage
import xy.ixbero.vvlive.android.util.SpanBuilder

class RoomNoticeWriter : (SpanBuilder) -> Unit {
    private val message: ChatMessage

    constructor(message: ChatMessage) {
        this.message = message
    }

    override fun invoke(spanBuilder: SpanBuilder) {
        spanBuilder.run {
            appendColored(0xFFFFBD08.toInt(), "房间公告 :  ")
            append(message.message)
        }
    }
}
