/*
 * Wraps an SDK message, leaving display text to subclasses and deriving peer, self flag, send
 * status and formatted time from the wrapped message; peer and time text are computed once and
 * then cached.
 */
package xy.ixbero.android.chat.message

import com.tencent.TIMMessage
import com.tencent.TIMMessageStatus
import xy.ixbero.vvlive.android.ui.im.TimeFormatter

abstract class ChatMessage() {
    open var message: TIMMessage? = null
        protected set

    abstract val displayText: String

    open fun getPeer(): String {
        // An empty peer means not yet resolved, so a message without a conversation is looked up
        // again on every call.
        if (peer == "")
            peer = message?.conversation?.peer ?: ""
        return peer
    }

    private var peer = ""
    open var isRead = false
    open var timeText: String? = null
        get() {
            // Null triggers formatting once; with no message the cache stores an empty string, and
            // setting timeText to null forces a reformat on the next read.
            if (field == null) {
                field = message?.let { msg ->
                    TimeFormatter.formatChatTime(msg.timestamp())
                } ?: ""
            }
            return field
        }

    open val isSelf: Boolean
        get() = message?.isSelf ?: false

    open val status: SendStatus
        get() = when (message?.status()) {
            TIMMessageStatus.Invalid -> SendStatus.Invalid
            TIMMessageStatus.Sending -> SendStatus.Sending
            TIMMessageStatus.SendSucc -> SendStatus.SendSucc
            TIMMessageStatus.SendFail -> SendStatus.SendFail
            TIMMessageStatus.HasDeleted -> SendStatus.HasDeleted
            else -> SendStatus.Invalid
        }
}
