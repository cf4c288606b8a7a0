/*
 * Checks a charm-ticket top-up reply, passing true when charmTicketResult is present and otherwise
 * failing the stream with PayException code 6.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.model2.PaymentResult
import xy.ixbero.vvlive.android.ui.order.OrderContract2.PayException

internal object CouponExchangeFilter : Function<PaymentResult, Boolean> {

    @Throws(Exception::class)
    override fun apply(result: PaymentResult): Boolean {
        if (result.charmTicketResult == null) {
            throw PayException(6, "魅力券兑换失败")
        }

        return true
    }
}
