/*
 * Drives wallet top-ups for a deposit screen: each pay method reads the amount from the view,
 * calls topUpWallet for the account and chains a channel-specific step into an
 * Observable<Boolean>. WeChat and Alipay replies go on to their SDK payment, while income, balance
 * and charm-ticket replies are only checked for their result field. subscribeResult runs every
 * chain on the io scheduler, delivers on the main thread and reports loading, error or success
 * back to the view.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.model.UserInfoChangedEvent as DepositSuccessEvent
import xy.ixbero.vvlive.android.service.AppComponentHolder

/**
 * Each action calls topUpWallet with a channel code (1, 2, 4, 3 or 6), then a filter turns the
 * reply into a Boolean.
 */
class DepositPresenter(view: DepositContract.View) : DepositContract.Presenter {
    private val api = AppComponentHolder.appc.getApi()
    val view: DepositContract.View

    /**
     * Passed to every topUpWallet call; it stays 0 until a caller sets it.
     */
    var account: Int = 0

    init {
        this.view = view
        view.setPresenter(this)
    }

    override fun start() {
    }

    override fun stop() {
    }

    override fun payByWechat() {
        val depositAmount = view.depositAmount
        val observable = api.topUpWallet(account, depositAmount, 1)
                .flatMap(WechatOrderFunction)
                .map(ZeroCodeFilter)
        val type2 = 1
        subscribeResult(observable, type2)
    }


    override fun payByAlipay() {
        // Alipay needs a host activity, so without one the view gets onError(true, null) and no
        // request is made.
        view.hostActivity?.let {
            val activity = it
            val depositAmount = view.depositAmount
            val observable = api.topUpWallet(account, depositAmount, 2)
                    .flatMap(AlipayOrderFunction(activity))
                    .map(PaySuccessFilter)
            subscribeResult(observable, 2)
        } ?: view.onError(true, null)
    }

    override fun payByIncome() {
        val depositAmount = view.depositAmount
        val observable = api.topUpWallet(account, depositAmount, 4)
                .map(ProfitTransferFilter)
        subscribeResult(observable, 4)
    }

    override fun payByBalance() {
        val depositAmount = view.depositAmount
        val observable = api.topUpWallet(account, depositAmount, 3)
                .map(BalanceExchangeFilter)
        subscribeResult(observable, 3)
    }

    override fun payByCharmTicket() {
        val depositAmount = view.depositAmount
        val observable = api.topUpWallet(account, depositAmount, 6)
                .map(CouponExchangeFilter)
        subscribeResult(observable, 6)
    }


    /**
     * type is the channel code, handed back to onDepositSuccess so the view can tell which method
     * succeeded.
     */
    private fun subscribeResult(observable: Observable<Boolean>, type: Int) {
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy<Boolean>(
                {
                    view.onLoadStart()
                }, { throwable ->
            throwable?.printStackTrace()
            var e = throwable
            // wrap plain exceptions into an ApiException when they map to a known error
            if (e !is ApiException && e is Exception) {
                val apiError = ApiError.fromException(e)
                if (apiError != null) {
                    e = ApiException(apiError, e)
                }
            }
            view.onError(true, e)
        }) { v ->
            RxBus.instance.post(DepositSuccessEvent())
            view.onDepositSuccess(type)
            view.onError(false, null)
        }
    }
}
