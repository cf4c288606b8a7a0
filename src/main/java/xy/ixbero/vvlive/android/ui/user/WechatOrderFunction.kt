/*
 * Turns a top-up reply into a WeChat payment: it registers the app's WeChat API with WxPay, then
 * passes the reply's wechatPayInfo to WxPay.pay and returns its Int stream.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.Observable
import io.reactivex.functions.Function
import xy.ixbero.android.wxpay.WxPay
import xy.ixbero.vvlive.android.model2.PaymentResult
import xy.ixbero.vvlive.android.service.AppComponentHolder

internal object WechatOrderFunction : Function<PaymentResult, Observable<Int>> {

    @Throws(Exception::class)
    override fun apply(result: PaymentResult): Observable<Int> = result.wechatPayInfo?.let {
        // setApi runs before every pay call, so WxPay has the API set when payment starts.
        WxPay.setApi(AppComponentHolder.appc.getWxApi())
        WxPay.pay(it)
    } ?: throw RuntimeException("we select wechatPay, but no order return.")
}
