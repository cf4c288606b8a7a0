/*
 * Maps an Alipay result to true on success; otherwise it throws PayException code 2 with the
 * result memo, so the stream fails rather than emitting false.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.functions.Function
import xy.ixbero.android.alipay.AlipayResult
import xy.ixbero.vvlive.android.ui.order.OrderContract2.PayException

internal object PaySuccessFilter : Function<AlipayResult, Boolean> {

    @Throws(Exception::class)
    override fun apply(result: AlipayResult): Boolean {
        if (!result.isSuccess()) {
            throw PayException(2, result.memo)
        }

        return true
    }
}
