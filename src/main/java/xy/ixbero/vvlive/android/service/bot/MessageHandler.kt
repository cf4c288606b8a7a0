/*
 * Base for chat message handlers: hooks do nothing, and handleMessage declines every message.
 */
package xy.ixbero.vvlive.android.service.bot

import xy.ixbero.android.chat.message.ChatMessage

abstract class MessageHandler {

    open fun onEnter(){

    }

    open fun handleMessage(msg:ChatMessage):Boolean{
        return false
    }

    open fun onExit(){

    }
}
