/*
 * A chat text message whose side (self or bot) is fixed at construction and whose status always
 * reports SendSucc.
 */
package xy.ixbero.vvlive.android.service.bot

import xy.ixbero.android.chat.message.SendStatus
import xy.ixbero.android.chat.message.TextMessage

class BotTextMessage(txt:String, private val fromSelf:Boolean) : TextMessage(txt){
    override val isSelf: Boolean
        get() = fromSelf

    override val status: SendStatus
        get() = SendStatus.SendSucc
}
