/*
 * Turns a top-up reply into an Alipay payment by passing its order info and the held activity to
 * Alipay.pay, whose result stream replaces the reply.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import io.reactivex.Observable
import io.reactivex.functions.Function
import xy.ixbero.android.alipay.Alipay
import xy.ixbero.android.alipay.AlipayResult
import xy.ixbero.vvlive.android.model2.PaymentResult

internal class AlipayOrderFunction(private val activity: Activity) : Function<PaymentResult, Observable<AlipayResult>> {

    @Throws(Exception::class)
    override fun apply(result: PaymentResult): Observable<AlipayResult> = result.alipayPayInfo?.let {
        // The !! throws a NullPointerException when the pay info carries no orderInfo.
        Alipay.pay(activity, it.orderInfo!!)
    } ?: throw RuntimeException("we select alipay, but no order return.")
}
