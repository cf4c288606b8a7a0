/*
 * Converts a page of coupons into a mutable list of its data, or an empty list when the page
 * carries no data.
 */
package xy.ixbero.vvlive.android.ui.order

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.auth.PageResult
import xy.ixbero.vvlive.android.model2.Coupon

object CouponListMapper : Function<PageResult<Coupon>, MutableList<Coupon>> {
    override fun apply(it: PageResult<Coupon>): MutableList<Coupon> {
        return it.data?.toMutableList() ?: ArrayList()
    }
}
