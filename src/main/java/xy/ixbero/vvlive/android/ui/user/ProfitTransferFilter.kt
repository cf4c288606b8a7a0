/*
 * Checks an income-transfer reply, passing true when incomeResult is present and otherwise failing
 * the stream with PayException code 4.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.model2.PaymentResult
import xy.ixbero.vvlive.android.ui.order.OrderContract2.PayException

internal object ProfitTransferFilter : Function<PaymentResult, Boolean> {

    @Throws(Exception::class)
    override fun apply(result: PaymentResult): Boolean {
        if (result.incomeResult == null) {
            throw PayException(4, "收益转余额失败")
        }

        return true
    }
}
