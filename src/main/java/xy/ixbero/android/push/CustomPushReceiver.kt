/*
 * Receives push-service callbacks and logs registration and shown-notification results when
 * logging is enabled. Custom messages and notification clicks become MessagePayload and
 * ClickPayload events on RxBus, with missing custom content sent as an empty string. Tag and
 * unregister results are ignored.
 */
package xy.ixbero.android.push

import android.content.Context
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus

class CustomPushReceiver : XGPushBaseReceiver() {
    override fun onSetTagResult(context: Context?, code: Int, tag: String?) {
    }

    override fun onNotifactionShowedResult(context: Context?, result: XGPushShowedResult?) {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().apply { debug("显示push通知 $result") }
        }
    }

    override fun onUnregisterResult(context: Context?, code: Int) {
    }

    override fun onDeleteTagResult(context: Context?, code: Int, tag: String?) {
    }

    override fun onRegisterResult(context: Context?, code: Int, result: XGPushRegisterResult?) {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().apply { debug("push注册: $code, $result") }
        }
    }

    override fun onTextMessage(context: Context?, message: XGPushTextMessage?) {
        // A null context or message ends the call without logging or posting.
        if (context == null || message == null) return
        if (Logger.isLogEnabled()) {
            Logger.getDefault().apply { debug("自定义push $message") }
        }
        RxBus.instance.post(MessagePayload(message.customContent ?: ""))
    }

    override fun onNotifactionClickedResult(context: Context?, result: XGPushClickedResult?) {
        // Without both a context and a result, nothing is logged or posted.
        if (context == null || result == null) return

        if (Logger.isLogEnabled()) {
            Logger.getDefault().apply { debug("点击push通知 $result") }
        }

        // 0: notification clicked, 2: notification deleted
        if (result.actionType.toInt() == 0) {
            RxBus.instance.post(ClickPayload(result.customContent ?: ""))
        } else if (result.actionType.toInt() == 2) {
        }
    }
}
