/*
 * Wraps an IM SDK message as a ChatMessage by scanning its elements once at construction. The scan
 * keeps a parsed custom payload and a face element. It also records whether the conversation peer
 * equals one fixed group id. FaceMessageDecoder later reads face and stores its decoded result in
 * extra.
 */
package xy.ixbero.android.message.model

import com.tencent.TIMCustomElem
import com.tencent.TIMElemType
import com.tencent.TIMFaceElem
import com.tencent.TIMMessage
import com.tencent.TIMTextElem
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.util.Logger
import java.nio.charset.Charset

class TimMessageWrapper(msg: TIMMessage): ChatMessage() {

    var payload: MessagePayload? = null
        private set
    var face: TIMFaceElem? = null
        private set
    /**
     * Open slot that FaceMessageDecoder fills with the decoded face value.
     */
    var extra: Any? = null

    private val group: Boolean

    /**
     * Gives -1 when no custom element was found, the same as MessagePayload's default type.
     */
    val payloadType: Int
        get() = if (payload != null) {
            payload!!.type
        } else -1

    init {
        // payload and face are declared above this block, so their null initializers run before
        // parseElements fills them. The message must be assigned first, because parseElements
        // reads it back.
        this.message = msg


        val conversation = msg.conversation
        val identifier = conversation.peer
        group = identifier == "@TGS#bTBBDP7EY"
        parseElements()
    }

    fun hasFace(): Boolean {
        return face != null
    }

    val faceIndex: Int
        get() = if (face != null) face!!.index else -1

    /**
     * Always empty for this wrapper.
     */
    override val displayText: String
        get() = ""

    private fun parseElements() {
        val message = message
        if (message != null) {
            val count = message.elementCount.toInt()
            // If several custom or face elements are present, the last one of each kind wins.
            for (i in 0 until count) {
                val elem = message.getElement(i)

                when (elem.type) {
                    TIMElemType.Custom -> {
                        val s = String((elem as TIMCustomElem).data, Charset.forName("UTF-8"))
                        if (Logger.isLogEnabled()) {
                            Logger.getDefault().debug("group raw: $s")
                        }
                        payload = MessagePayload.parse(s)
                    }
                    TIMElemType.Face -> {
                        face = elem as TIMFaceElem
                    }
                    else -> {

                        // Elements that are neither custom nor face are only logged, as their text
                        // or as their class name in brackets.
                        val s = (elem as? TIMTextElem)?.text
                                ?: "[" + elem.javaClass.simpleName + "]"

                        if (Logger.isLogEnabled()) {
                            Logger.getDefault().debug("group unknown: $s")
                        }
                    }
                }
            }
        }
    }
}
