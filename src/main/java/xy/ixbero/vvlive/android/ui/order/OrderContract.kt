/*
 * Contract between an order screen and its presenter. The presenter, startable by its host, loads
 * coupons and places orders for an ApiService.OrderRequest. The view receives the chosen coupon
 * with its list, and the resulting Transaction2.
 */
package xy.ixbero.vvlive.android.ui.order

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.model2.Coupon
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.Transaction2

interface OrderContract {
    interface View : BaseListListener<Presenter> {
        fun onItemSelected(item: Coupon?, items: List<Coupon>?)
        fun onOrderPlaced(transaction: Transaction2)
    }

    interface Presenter : Startable {
        fun loadCoupons(request: ApiService.OrderRequest)
        fun placeOrder(item: ServiceItem, request: ApiService.OrderRequest)

        /**
         * The coupons from the last successful loadCoupons call.
         */
        fun getCoupons(): List<Coupon>?
    }
}
