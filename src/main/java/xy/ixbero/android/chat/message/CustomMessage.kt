/*
 * Wraps an SDK message carrying a custom element, decoding that element's UTF-8 JSON bytes into
 * CustomData and keeping its description as display text. Parsing runs once in init, and later
 * reads of data2 and displayText return the stored results.
 */
package xy.ixbero.android.chat.message

import app.json.JsonUtils
import com.tencent.TIMCustomElem
import com.tencent.TIMElemType
import com.tencent.TIMMessage
import xy.ixbero.android.util.Logger
import java.nio.charset.Charset

class CustomMessage(msg: TIMMessage) : ChatMessage() {
    /**
     * Starts as the shared empty instance, so a message with no custom element, or JSON for which
     * the parser returns null, still exposes non-null data.
     */
    private var data: CustomData = emptyData
    private var desc: String = ""

    val data2: CustomData
        get() = data

    override val displayText: String
        get() = desc

    init {
        message = msg
        parseCustomElement()

        if (Logger.isLogEnabled()) {
            // Data-class equality means parsed JSON with neither content nor action also logs as
            // no data.
            val s = "Custom: " + if (data == emptyData) "[None Data]" else data.toString()
            Logger.getDefault().debug(s)
        }
    }

    // Only the first custom element of the message is read.
    private fun parseCustomElement() {
        message?.let { message ->
            val elemCount = message.getElementCount().toInt()
            for (idx in 0..elemCount - 1) {
                val elem = message.getElement(idx)
                if (elem.getType() === TIMElemType.Custom) {
                    val raw = String((elem as TIMCustomElem).getData(), Charset.forName("UTF-8"))
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("Custom raw: " + raw)
                    }
                    data = JsonUtils.fromJson(raw, CustomData::class.java) ?: emptyData
                    desc = (elem as TIMCustomElem).getDesc()
                    break
                }
            }
        }
    }

    companion object {
        val emptyData = CustomData(null, null)
    }
}
