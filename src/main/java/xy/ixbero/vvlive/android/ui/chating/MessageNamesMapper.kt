/*
 * Collects head image URLs from contributors, skipping entries without a user or URL, and keeps at
 * most the first three.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.model2.UserWithContribution

internal object MessageNamesMapper : Function<List<UserWithContribution>, List<String>> {
	override fun apply(t: List<UserWithContribution>): List<String> {
		return t.mapNotNull {
			it.user?.getHeadImageUrl()
		}.take(3)
	}
}
