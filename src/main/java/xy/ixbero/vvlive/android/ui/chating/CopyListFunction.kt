/*
 * Copies the banner list into a new mutable list, so later edits to the copy do not touch the
 * source list.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.model2.Banner

private object CopyListFunction : Function<List<Banner>, List<Banner>> {
	override fun apply(t: List<Banner>): List<Banner> {
		return t.toMutableList()
	}
}
