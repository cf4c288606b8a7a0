/*
 * Image chat message that either wraps a received message or builds an outgoing one from a local
 * file path.
 */
package xy.ixbero.android.chat.message

import com.tencent.TIMImageElem
import com.tencent.TIMMessage

class ImageMessage : ChatMessage {

    /**
     * Only element zero is checked; any other element type there gives null.
     */
    val imageElem: TIMImageElem?
        get(){
            var elem = message?.getElement(0)
            return when(elem){
                is TIMImageElem-> elem
                else-> null
            }
        }

    constructor(msg: TIMMessage) {
        message = msg
    }

    constructor(imagePath: String, hd: Boolean = false) {
        val msg = TIMMessage()
        val img = TIMImageElem()
        img.setPath(imagePath)
        img.setLevel(if (hd) 0 else 1)
        msg.addElement(img)
        message = msg
    }

    override val displayText: String
        get() = "[图片]"
}
