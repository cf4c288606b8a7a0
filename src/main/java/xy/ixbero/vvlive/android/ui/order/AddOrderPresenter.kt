/*
 * Loads an existing order's details and places a follow-up order for it, then passes the new
 * transaction to the inherited payment flow. loadOrderDetail must deliver before addOrder
 * succeeds, because its onNext sets the builder that addOrder's success path passes to submit.
 * Once an order exists, later addOrder calls only ask the view to refresh.
 */
package xy.ixbero.vvlive.android.ui.order

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.ApiService.OrderRequest

class AddOrderPresenter @Inject constructor(view: AddOrderContract.View) : OrderPayPresenter(view), AddOrderContract.Presenter  {
    /**
     * Handle of the running addOrder request, cleared in doFinally so that a new request may
     * start.
     */
    private var ordering: Disposable? = null
    /**
     * Set after the first successful order, so repeated calls never create a second order.
     */
    private var ordered = false

    lateinit var builder: OrderRequest

    override fun loadOrderDetail(baseOrderId: String) {
        val observable = api.getOrderDetail(ApiService.IdRequest(baseOrderId).toParams())
                .observeOn(AndroidSchedulers.mainThread())
        observable.subscribeBy(onError = {
            view.onError(true, it)
        }, onNext = {
            this.builder = OrderRequest(it.serviceId, it.serviceTime, it.quantity, it.comment, 0, null)
            (view as AddOrderContract.View).showOrderDetail(it)
        })
    }

    override fun addOrder(baseOrderId: String, quantity: Int) {
        // Ignore the request while a previous one is still running.
        if (ordering == null || ordering!!.isDisposed) {
            if (ordered) {
                (view as AddOrderContract.View).refresh()
            } else {
                //提交订单到服务器.
                val observable = api.addOrder(baseOrderId, quantity)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally { ordering = null }
                ordering = observable.subscribeBy(onStart = {
                    view.onLoadStart()
                }, onError = {
                    var err = it
                    if (err !is ApiException) {
                        // Non-API exceptions are wrapped in ApiException when ApiError can derive
                        // an error from them, so the view's error-code checks apply. Otherwise the
                        // original error is passed on.
                        if (err is Exception) {
                            val apiError = ApiError.fromException(err)
                            if (apiError != null) {
                                err = ApiException(apiError, it)
                            }
                        }
                    }
                    view.onError(true, err)
                }, onNext = {
                    //订单获得，而未支付.
                    submit(it, builder)

                    ordered = true
                    (view as AddOrderContract.View).showOrder(it)
                    view.onError(false, null)
                })
            }
        }
    }
}
