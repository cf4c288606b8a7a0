/*
 * Adapts java.util.Observer callbacks to Handler2. MessageNotifier updates become onMessage with
 * the message or null, RefreshObservable updates become onEvent, and updates from any other
 * observable are ignored.
 */
package xy.ixbero.android.message.observer

import com.tencent.TIMMessage
import java.util.Observable
import java.util.Observer

class MessageObserver(private val handler: Handler2) : Observer {

    override fun update(observable: Observable?, arg: Any?) {
        observable?.let {
            if (observable === MessageNotifier) {
                // Non-message arguments from MessageNotifier are dropped.
                if (arg == null || arg is TIMMessage) {
                    handler.onMessage(arg as TIMMessage?)
                }
            } else if (observable === RefreshObservable) {
                handler.onEvent(arg)
            }
        }

    }

    interface Handler2 {
        fun onMessage(message: TIMMessage?)
        fun onEvent(arg: Any?)
    }
}
