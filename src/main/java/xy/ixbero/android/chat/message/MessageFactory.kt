/*
 * Picks a ChatMessage subclass from the type of a raw message's first element, falling back to
 * UnknownMessage for messages with no elements and for types without a dedicated wrapper.
 */
package xy.ixbero.android.chat.message

import com.tencent.TIMElemType
import com.tencent.TIMMessage

object MessageFactory {
    @JvmStatic
    fun create(rawMsg: TIMMessage): ChatMessage {
        if (rawMsg.getElementCount() > 0) {
            val elem = rawMsg.getElement(0)
            when (elem.getType()) {
                // Types mapped to Unit fall through to the UnknownMessage return below, as do
                // types not named here.
                TIMElemType.Invalid -> Unit
                TIMElemType.Text -> return TextMessage(rawMsg)
                TIMElemType.Face -> return TextMessage(rawMsg)
                TIMElemType.Location -> Unit
                TIMElemType.Image -> return ImageMessage(rawMsg)
                TIMElemType.Sound -> return SoundMessage(rawMsg)
                TIMElemType.Custom -> return CustomMessage(rawMsg)
                TIMElemType.File -> Unit
                TIMElemType.GroupTips -> Unit
                TIMElemType.GroupReport -> Unit
                TIMElemType.Video -> Unit
                else -> Unit
            }
        }
        return UnknownMessage(rawMsg)
    }

    class MessageFormatException(msg: String) : RuntimeException(msg)
}
