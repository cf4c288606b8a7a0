/*
 * Runs WeChat login as an RxJava Observable: login sends a SendAuth request through the IWXAPI
 * stored by setApi, then listens on RxBus for the WxAuthResult that WxEntryBaseActivity posts when
 * WeChat replies. An ERR_OK reply emits the auth code and completes; any other code, or a send
 * that returns false, ends in a WxAuthException. WxPay reuses that exception type, and sendReq
 * passes share messages through the same api.
 */
package xy.ixbero.android.wxapi

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.social.WxAuthResult

object WxAuthHelper {
    private var registered = false
    private lateinit var api: IWXAPI

    /**
     * Must run before login or sendReq, which read api. Reading the lateinit api before it is set
     * throws.
     */
    fun setApi(api: IWXAPI) {
        if (!registered) {
            this.api = api
        }
    }

    /**
     * Cold: nothing is sent until subscription, and each new subscriber sends its own auth
     * request.
     */
    fun login(): Observable<String> {
        return Observable.create(LoginEmitter())
    }

    private class LoginEmitter : ObservableOnSubscribe<String> {
        var disposable: Disposable? = null

        override fun subscribe(emitter: ObservableEmitter<String>) {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "mimi"
            // The bus listener is attached only after sendReq returns true; a false return skips
            // straight to the error branch.
            if (api.sendReq(req)) {
                disposable = RxBus.instance
                        .observeOfType(WxAuthResult::class.java)
                        .doFinally(LoginDoneAction)
                        .subscribeBy(onNext = {
                            val resp = it.resp
                            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                                // A reply with ERR_OK emits the code, and any other errCode
                                // becomes an error carrying that code; either way the bus
                                // subscription is then disposed, so one subscriber consumes at
                                // most one reply.
                                if (!emitter.isDisposed) {
                                    emitter.onNext(resp.code)
                                    emitter.onComplete()
                                }
                            } else {
                                if (!emitter.isDisposed) {
                                    emitter.onError(WxAuthException(resp.errCode, "user deny", null))
                                }
                            }
                            disposable?.dispose()
                            disposable = null
                        })
                // Links the bus subscription to the downstream, so disposing the login Observable
                // also stops listening on RxBus.
                emitter.setDisposable(disposable)
            } else if (!emitter.isDisposed) {
                // 1000 is this code's own value for a refused send; loginMessage and payMessage
                // both map it to the request-failed text.
                emitter.onError(WxAuthException(1000, "request login wx return false", null))
            }
        }

        private object LoginDoneAction : Action {
            override fun run() {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("完了")
                }
            }
        }
    }

    /**
     * Shared by login and WxPay; loginMessage and payMessage turn errCode into user text for each
     * flow, and codes without their own case fall through to a generic message.
     */
    class WxAuthException(val errCode: Int, message: String, cause: Throwable?) : Exception(message, cause) {
        val loginMessage: String
            get() = when (errCode) {
                BaseResp.ErrCode.ERR_OK -> "成功"
                BaseResp.ErrCode.ERR_USER_CANCEL -> "用户取消"
                BaseResp.ErrCode.ERR_AUTH_DENIED -> "用户拒绝授权"
                1000 -> "请求微信失败"
                else -> "微信登录异常"
            }

        val payMessage: String
            get() = when (errCode) {
                BaseResp.ErrCode.ERR_OK -> "成功"
                BaseResp.ErrCode.ERR_COMM -> "sdk异常"
                BaseResp.ErrCode.ERR_USER_CANCEL -> "用户取消"
                1000 -> "请求微信失败"
                else -> "微信支付异常"
            }
    }

    /**
     * The boolean returned by api.sendReq is dropped, so callers cannot tell whether the message
     * was sent.
     */
    fun sendReq(msg: SendMessageToWX.Req) {
        api.sendReq(msg)
    }
}
