/*
 * Places orders and loads the coupons available for an order through the injected api, reporting
 * each outcome to the view. Orders are requested on an io thread and answered on the main thread.
 * A plain failure is wrapped as an ApiException when ApiError recognises it. Coupon results are
 * mapped to a list, kept, and passed to the view with the first coupon preselected. The lateinit
 * api must be injected before either call runs.
 */
package xy.ixbero.vvlive.android.ui.order

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.model2.Coupon
import xy.ixbero.vvlive.android.model2.ServiceItem

/**
 * Coupons from the last successful loadCoupons call. Cleared when a new load starts, and
 * returned by getCoupons.
 */
class OrderPresenter(val view: OrderContract.View) : OrderContract.Presenter {

    private var coupons: MutableList<Coupon>? = null

    @Inject
    lateinit var api: ApiService

    override fun stop() {
    }

    override fun start() {
    }

    override fun placeOrder(talent: ServiceItem, orderBuilder: ApiService.OrderRequest) {
        api.placeOrder(orderBuilder.toParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            // wrap plain exceptions that map to a known API error
                            var error = it
                            if (error !is ApiException && error is Exception) {
                                // fromException returns null for errors it does not recognise, and
                                // then the original exception reaches the view unchanged.
                                val apiError = ApiError.fromException(error)
                                if (apiError != null) {
                                    error = ApiException(apiError, error)
                                }
                            }
                            view.onError(true, error)
                        },
                        onStart = { view.onLoadStart() },
                        onNext = {
                            view.onOrderPlaced(it)
                            view.onError(false, null)
                        }
                )
    }

    override fun loadCoupons(orderBuilder: ApiService.OrderRequest) {
        api.getAvailableCoupons(orderBuilder.toParams())
                .map(CouponListMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            view.onItemSelected(null, null)
                        },
                        onStart = {
                            this.coupons = null
                        },
                        onNext = {
                            this.coupons = it
                            if (it.isNotEmpty()) {
                                // The first coupon is offered as the default choice together with
                                // the full list.
                                view.onItemSelected(it[0], it)
                            } else {
                                // An empty result still passes the list, so the view can tell it
                                // apart from a failed load, which passes null for both.
                                view.onItemSelected(null, it)
                            }
                        }
                )
    }

    override fun getCoupons(): List<Coupon>? {
        return coupons
    }
}
