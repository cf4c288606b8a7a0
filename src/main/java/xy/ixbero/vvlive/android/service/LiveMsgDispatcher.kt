/*
 * Receives live-room message callbacks and re-posts them on RxBus as typed events. Null messages
 * are dropped, and the debug lines are written only when Logger is enabled. Custom commands are
 * wrapped according to their command number, text messages become TextEvent, and other messages
 * are only logged.
 */
package xy.ixbero.vvlive.android.service

import android.content.Context
import com.tencent.TIMMessage
import com.tencent.TIMUserProfile
import com.tencent.livesdk.ILVCustomCmd
import com.tencent.livesdk.ILVLiveConfig
import com.tencent.livesdk.ILVText
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.model.ChatCmdEvent
import xy.ixbero.vvlive.android.model.CustomCmdHolder
import xy.ixbero.vvlive.android.model.GiftCmdEvent
import xy.ixbero.vvlive.android.model.SystemCmdEvent
import xy.ixbero.vvlive.android.model.TextEvent

class LiveMsgDispatcher(private val app: Context): ILVLiveConfig.ILVLiveMsgListener {

    override fun onNewOtherMsg(message: TIMMessage?) {
        if (message != null && Logger.isLogEnabled()) Logger.getDefault().debug("Other msg: ${message.msg}")
    }

    override fun onNewCustomMsg(cmd: ILVCustomCmd?, id: String?, profile: TIMUserProfile?) {
        // A null command returns before anything is logged or posted.
        cmd ?: return
        // When param is empty the log shows "[None]", and a missing profile prints as null.
        if (Logger.isLogEnabled()) Logger.getDefault().debug("Custom msg: ${cmd.cmd}, id: $id, " +
                "${profile?.let{"${it.identifier}: ${it.nickName}"}}, " +
                "${if (cmd.param.isNotEmpty()) cmd.param else "[None]"} ")
        // forward the command to the event bus by its type
        when (cmd.cmd) {
            // Any number other than these three still reaches subscribers, wrapped in
            // CustomCmdHolder.
            1795 -> RxBus.instance.post(SystemCmdEvent(cmd))

            1796 -> RxBus.instance.post(GiftCmdEvent(cmd))

            1797 -> RxBus.instance.post(ChatCmdEvent(cmd))

            else -> RxBus.instance.post(CustomCmdHolder(cmd))
        }
    }

    override fun onNewTextMsg(text: ILVText<out ILVText<*>>?, id: String?, profile: TIMUserProfile?) {
        // A null text is dropped without posting an event.
        text ?: return
        if (Logger.isLogEnabled()) Logger.getDefault().debug("Text msg: ${text.toString()}, sender: $id, ${profile?.toString()}")
        RxBus.instance.post(TextEvent(text))
    }
}
