/*
 * Loads coupon pages for the selected coupon id and hands them to a ticket view. loadCoupons asks
 * apiService for the pager's next page and passes each raw PageResult to couponStore. The page is
 * then mapped to a list and delivered on the main thread. loadingDisposable doubles as the busy
 * flag, so only one request runs at a time.
 */
package xy.ixbero.vvlive.android.ui.activities

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.PageResult
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.auth.PagerConsumer
import xy.ixbero.vvlive.android.model2.Coupon

class CouponListPresenter : TicketContract.TicketPresenter {

    @Inject
    lateinit var apiService: ApiService

    private var loadingDisposable: Disposable? = null
    private val pagination = Pager()
    private val couponStore = PagerConsumer(pagination)
    private val view2: TicketContract.TicketView

    /**
     * Starts at 0. selectCoupon ignores a repeat of the current id, so asking for id 0 before any
     * change does nothing.
     */
    private var couponId = 0

    internal constructor(view: TicketContract.TicketView) {
        this.view2 = view
    }

    @Override
    override fun start() {
    }

    @Override
    override fun stop() {
    }

    fun getView(): TicketContract.TicketView = view2


    fun selectCoupon(id: Int, reset: Boolean) {
        if (couponId != id) {
            couponId = id
            // With reset true only the id is stored, and no load starts here.
            if (!reset) {
                loadCoupons(true)
            }
        }
    }

    fun loadCoupons(align: Boolean) {
        // A fresh load cancels any running request and resets the pager before asking for a page.
        // The same flag is passed on to showTickets.
        if (align) {
            loadingDisposable?.dispose()
            pagination.reset()
        }

        if (pagination.canLoadMore() && !isLoading()) {
            val nextPage = pagination.nextPage
            loadingDisposable = apiService.getCouponList(couponId, nextPage)
                .doOnNext(couponStore)
                .map(CouponListMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { loadingDisposable = null }
                .subscribeBy(
                    onNext = { coupons ->
                        view2.showTickets(align, coupons)
                        view2.onError(false, null)
                    },
                    onError = { err ->
                        val err2 = when (err) {
                            is ApiException -> err
                            is java.lang.Exception -> ApiError.fromException(err)?.run {
                                ApiException(this, err)
                            }
                            else -> null
                        } ?: err
                        view2.onError(true, err2)
                    },
                    onStart = {
                        view2.onLoadStart()
                    }
                )
        }
    }

    fun isLoading(): Boolean {
        // True only while a subscription exists and is not disposed. After a dispose or doFinally
        // it reads false.
        return loadingDisposable?.isDisposed == false
    }

    private object CouponListMapper : Function<PageResult<Coupon>, List<Coupon>> {

        @Throws(Exception::class)
        override fun apply(t: PageResult<Coupon>): MutableList<Coupon> {
            // A page with null data becomes an empty list.
            return t.data?.toMutableList() ?: mutableListOf()
        }
    }
}
