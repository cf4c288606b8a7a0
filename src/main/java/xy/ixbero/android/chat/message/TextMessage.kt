/*
 * Text chat message built from a string or an edit field, or wrapping a received message; its
 * display text joins every text and face element in order.
 */
package xy.ixbero.android.chat.message

import android.text.Editable
import com.tencent.TIMCustomElem
import com.tencent.TIMElemType
import com.tencent.TIMFaceElem
import com.tencent.TIMMessage
import com.tencent.TIMTextElem
import java.nio.charset.Charset

open class TextMessage : ChatMessage {
    constructor(msg: TIMMessage) {
        message = msg
    }

    constructor(text: String) {
        val msg = TIMMessage()
        val elem = TIMTextElem()
        elem.setText(text)
        msg.addElement(elem)
        message = msg
    }

    constructor(editText: Editable) {
        val msg = TIMMessage()
        val elem = TIMTextElem()
        // Converting to a String takes a snapshot, so later edits in the field do not change the
        // message.
        elem.setText(editText.subSequence(0, editText.length).toString())
        msg.addElement(elem)
        message = msg
    }

    open val charSequence: CharSequence
        get() = displayText

    // Falls back to the custom element's description when there is no text.
    override val displayText: String
        get() = message?.let { msg ->
            val text = StringBuilder()
            // Each custom element overwrites this, so only the last one's description survives.
            var customDesc: String? = null
            (0..msg.getElementCount().toInt() - 1).forEach { i ->
                val elem = msg.getElement(i)
                when (elem.type) {
                    TIMElemType.Text -> text.append((elem as TIMTextElem).text)
                    TIMElemType.Custom -> customDesc = (elem as TIMCustomElem).desc
                    // Face bytes are decoded as UTF-8 text; a face with null data adds nothing.
                    TIMElemType.Face -> (elem as TIMFaceElem).data?.let { data ->
                        text.append(String(data, Charset.forName("UTF-8")))
                    }
                    else -> { }
                }
            }
            // Example: text "hi" plus a custom element gives "hi"; a custom element alone gives
            // its description.
            if (text.isEmpty() && !customDesc.isNullOrEmpty())
                text.append(customDesc)
            text.toString()
        } ?: ""
}
