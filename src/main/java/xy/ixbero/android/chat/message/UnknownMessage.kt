/*
 * Fallback wrapper for unsupported message types that always shows a fixed placeholder as its
 * display text.
 */
package xy.ixbero.android.chat.message

import com.tencent.TIMMessage

class UnknownMessage(msg: TIMMessage) : ChatMessage() {
    init {
        message = msg
    }

    override val displayText: String
        get() = "{未知消息，请升级版本后再查看}"
}
