/*
 * Voice chat message that either wraps a received message or builds an outgoing one from a
 * recorded file and its duration in milliseconds.
 */
package xy.ixbero.android.chat.message

import com.tencent.TIMMessage
import com.tencent.TIMSoundElem

class SoundMessage : ChatMessage {

    /**
     * Only element zero is inspected; a non-sound element there gives null.
     */
    val soundElem: TIMSoundElem?
        get(){
            val elem = message?.getElement(0)
            return when(elem){
                is TIMSoundElem-> elem
                else-> null
            }
        }

    constructor(message: TIMMessage) {
        this.message = message
    }

    constructor(durationMs: Long, file: String) {
        val message = TIMMessage()
        val elem = TIMSoundElem()
        elem.setPath(file)
        elem.setDuration(durationMs)
        message.addElement(elem)
        this.message = message
    }

    override val displayText: String
        get() = "[语音]"
}
