/*
 * Declares the order-flow contract: a startable presenter that keeps the current order and sends
 * flow commands, and a view that reloads the order.
 */
package xy.ixbero.vvlive.android.ui.order.flow

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.ServiceOrder

interface OrderFlowContract {

    interface Presenter : Startable {
        fun setOrder(order: ServiceOrder?)
        fun sendCommand(cmd: String)
    }

    interface View : BaseListListener<Presenter> {
        fun refreshOrder()
    }
}
