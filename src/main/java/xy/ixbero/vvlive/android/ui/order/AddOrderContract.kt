/*
 * Declares the view and presenter contracts for adding to an existing order, extending the payment
 * contracts with detail loading and order creation.
 */
package xy.ixbero.vvlive.android.ui.order

import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.Transaction2

interface AddOrderContract {
      interface View : OrderContract2.PayView {
           fun showOrderDetail(order: ServiceOrder)
           fun showOrder(order: Transaction2)
      }

      interface Presenter : OrderContract2.PayPresenter {
         fun loadOrderDetail(baseOrderId: String)
         fun addOrder(baseOrderId: String, quantity: Int)
      }
}
