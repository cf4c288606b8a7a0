/*
 * Checks a balance top-up reply, passing true when balanceResult is present and otherwise failing
 * the stream with PayException code 3.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.model2.PaymentResult
import xy.ixbero.vvlive.android.ui.order.OrderContract2.PayException

internal object BalanceExchangeFilter : Function<PaymentResult, Boolean> {

    @Throws(Exception::class)
    override fun apply(result: PaymentResult): Boolean {
        if (result.balanceResult == null) {
            throw PayException(3, "余额兑换失败")
        }

        return true
    }
}
