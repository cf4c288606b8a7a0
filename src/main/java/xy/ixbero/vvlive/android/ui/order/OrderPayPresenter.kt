/*
 * Drives the payment step of an order screen: a view hands in an order through submit, then picks
 * WeChat, Alipay or balance, and each choice asks the api for that channel, runs the matching
 * payment call and reports start, success or error back to the view on the main thread. The order
 * saved by submit is shared by every pay and unset method, so submit must run first, and api must
 * be assigned from outside before any call. unsetPayChannel releases the chosen channel and counts
 * each completed release, which isBusy reads.
 */
package xy.ixbero.vvlive.android.ui.order

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.alipay.Alipay
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.wxpay.WxPay
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.model2.Transaction2
import xy.ixbero.vvlive.android.service.AppComponentHolder

open class OrderPayPresenter(
    val view: OrderContract2.PayView
): OrderContract2.PayPresenter {
    /**
     * Never assigned in this class; reading it before it is set from outside throws
     * UninitializedPropertyAccessException.
     */
    lateinit var api: ApiService

    // busy once the pay channel has been unset more than three times
    override fun isBusy(): Boolean {
        // Example: after four completed unsets since the last submit payAttempts is 4 and this
        // returns true, while three gives false.
        return payAttempts > 3
    }

    /**
     * Set only by submit, so calling a pay or unset method before submit throws when this is read.
     */
    private lateinit var order: Transaction2
    private lateinit var orderBuilder: ApiService.OrderRequest

    override fun submit(order: Transaction2, orderBuilder: ApiService.OrderRequest) {
        this.order = order
        this.orderBuilder = orderBuilder
        // reset attempts when submit new order
        this.payAttempts = 0
    }

    override fun payByWechat() {
        // Channel 1 is used for the request, for onPaid(1) on an empty completion, and for
        // this WeChat path.
        val shortPay = api.getPayChannel(ApiService.PayChannelRequest(1, order.transactionId).toParams())
            .flatMap {
                // A channel response without WeChat data fails the stream, so the view gets
                // onError instead of onPaid.
                val wechatPayInfo = it.wechatPayInfo
                if (wechatPayInfo == null) {
                    throw RuntimeException("we select wechatPay, but no order return.")
                } else {
                    // The WeChat api from the app component is handed to WxPay before each pay
                    // call.
                    WxPay.setApi(AppComponentHolder.appc.getWxApi())
                    WxPay.pay(wechatPayInfo)
                }
            }
            .map { it == 0 }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // onStart shows loading, and a success calls onPaid with the channel and then onError with
        // false and null, the same pair unsetPayChannel ends with.
        shortPay.subscribeBy(
            onStart = {
                view.onLoadStart()
            },
            onError = {
                it?.printStackTrace()
                var error = it
                // wrap exceptions that map to a known api error
                if (error !is ApiException && error is Exception) {
                    // Only Exceptions that are not already ApiException reach this lookup; when
                    // fromException returns null the original throwable is passed on unchanged,
                    // and Errors are never wrapped.
                    val apiError = ApiError.fromException(error)
                    if (apiError != null) {
                        error = ApiException(apiError, error)
                    }
                }
                view.onError(true, error)
            },
            onNext = {
                view.onPaid(1)
                view.onError(false, null)
            }
        )
    }

    override fun payByAlipay() {
        // Without an activity the view gets onError(true, null) and no request is sent.
        val activity = view.getActivity2() ?: return view.onError(true, null)
        // Channel 2 is also the PayException code and the onPaid argument for this Alipay
        // path.
        val shortPay = api.getPayChannel(ApiService.PayChannelRequest(2, order.transactionId).toParams())
            .flatMap {
                when (val alipayPayInfo = it.alipayPayInfo) {
                    null -> {
                        throw RuntimeException("we select alipay, but no order return.")
                    }
                    else -> {
                        // orderInfo is asserted non-null, so a missing value throws inside flatMap
                        // and reaches onError like the other failures.
                        Alipay.pay(activity, alipayPayInfo.orderInfo!!)
                    }
                }
            }
            .map {
                if (it.isSuccess()) {
                    true//TODO check more!
                } else {
                    // A failed Alipay result becomes a PayException carrying channel 2 and the
                    // result memo, and onError wraps it only if ApiError.fromException maps it.
                    throw OrderContract2.PayException(2, it.memo)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        shortPay.subscribeBy(
            onStart = {
                view.onLoadStart()
            },
            onError = {
                it?.printStackTrace()
                var error = it
                // wrap exceptions that map to a known api error
                if (error !is ApiException && error is Exception) {
                    val apiError = ApiError.fromException(error)
                    if (apiError != null) {
                        error = ApiException(apiError, error)
                    }
                }
                view.onError(true, error)
            },
            onNext = {
                view.onPaid(2)
                view.onError(false, null)
            }
        )
    }

    override fun payByBalance() {
        // Balance needs no outside payment call: a non-null balanceResult in the channel response
        // counts as paid.
        val shortPay = api.getPayChannel(ApiService.PayChannelRequest(3, order.transactionId).toParams())
            .map {
                if (it.balanceResult == null) {
                    // This fixed message is the error text the view receives for channel 3.
                    throw OrderContract2.PayException(3, "余额支付失败")
                } else {
                    true
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        shortPay.subscribeBy(
            onStart = {
                view.onLoadStart()
            },
            onError = {
                it?.printStackTrace()
                var error = it
                // wrap exceptions that map to a known api error
                if (error !is ApiException && error is Exception) {
                    val apiError = ApiError.fromException(error)
                    if (apiError != null) {
                        error = ApiException(apiError, error)
                    }
                }
                view.onError(true, error)
            },
            onNext = {
                view.onPaid(3)
                view.onError(false, null)
            }
        )
    }

    override fun unsetPayChannel() {
        // Errors here reach the view without the ApiException wrapping the pay methods apply; only
        // completion raises the attempt count and asks the view to refresh.
        val shortPay = api.unsetPayChannel(ApiService.TransactionRequest(order.transactionId).toParams())
            .observeOn(AndroidSchedulers.mainThread())
        shortPay.subscribeBy(
            onStart = {
                view.onLoadStart()
            },
            onError = {
                it?.printStackTrace()
                view.onError(true, it)
            },
            onComplete = {
                payAttempts = payAttempts + 1
                view.refresh()
                view.onError(false, null)
            }
        )
    }

    /**
     * Reset by submit and raised only when unsetPayChannel completes.
     */
    private var payAttempts = 0

    /**
     * start and stop hold no work; every request begins from the pay and unset methods.
     */
    override fun start() {
    }

    override fun stop() {
    }
}
