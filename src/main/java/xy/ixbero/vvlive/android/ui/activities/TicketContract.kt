/*
 * Links the coupon list presenter, which is only Startable, to a view that receives coupon pages
 * through showTickets, where reset replaces the list instead of appending to it.
 */
package xy.ixbero.vvlive.android.ui.activities

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.Coupon

/**
 * 优惠券列表View
 */
interface TicketContract {
    interface TicketPresenter : Startable
    interface TicketView : BaseListListener<TicketPresenter> {
        fun showTickets(reset: Boolean, tickets: List<Coupon>)
    }
}
