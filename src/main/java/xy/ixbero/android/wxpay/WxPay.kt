/*
 * Runs WeChat payment as an RxJava Observable the same way WxAuthHelper.login does: pay builds a
 * PayReq from WxPayParams, sends it through the IWXAPI stored by setApi, and listens on RxBus for
 * the WxPayResult that WxEntryBaseActivity posts. An ERR_OK result emits its errCode and
 * completes; any other result, or a send that returns false, ends in a
 * WxAuthHelper.WxAuthException.
 */
package xy.ixbero.android.wxpay

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.wxapi.WxAuthHelper

object WxPay {
    private var registered = false
    private lateinit var api: IWXAPI

    fun setApi(api: IWXAPI) {
        if (!registered) {
            this.api = api
        }
    }

    /**
     * Cold: each subscription builds and sends a new pay request.
     */
    fun pay(reqParams: WxPayParams): Observable<Int> {
        return Observable.create(WxPayEmitter(reqParams))
    }

    private class WxPayEmitter(private val reqParams: WxPayParams) : ObservableOnSubscribe<Int> {
        var disposable: Disposable? = null

        override fun subscribe(emitter: ObservableEmitter<Int>) {
            // Copies each field one to one; only the timestamp name differs in case, as timeStamp
            // on PayReq.
            val req = PayReq().apply {
                this.appId = reqParams.appId
                this.partnerId = reqParams.partnerId
                this.prepayId = reqParams.prepayId
                this.packageValue = reqParams.packageValue
                this.nonceStr = reqParams.nonceStr
                this.timeStamp = reqParams.timestamp
                this.sign = reqParams.sign
            }

            if (api.sendReq(req)) {
                disposable = RxBus.instance
                        .observeOfType(WxPayResult::class.java)
                        .doFinally(WxPayDoneAction)
                        .subscribeBy(onNext = {
                            if (it.isSuccess()) {
                                if (!emitter.isDisposed) {
                                    emitter.onNext(it.errCode)
                                    emitter.onComplete()
                                }
                            } else {
                                if (!emitter.isDisposed) {
                                    emitter.onError(WxAuthHelper.WxAuthException(it.errCode, "user deny", null))
                                }
                            }
                            disposable?.dispose()
                            disposable = null
                        })
                // Cancelling the pay Observable also disposes the RxBus listener.
                emitter.setDisposable(disposable)
            } else if (!emitter.isDisposed) {
                // Same 1000 code as login uses for a refused send, so payMessage shows the
                // request-failed text.
                emitter.onError(WxAuthHelper.WxAuthException(1000, "request wx pay return false", null))
            }
        }

        /**
         * doFinally runs this both when the listener is disposed after a result and when the
         * downstream cancels.
         */
        private object WxPayDoneAction : Action {
            override fun run() {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("pay 完了")
                }
            }
        }
    }
}
