/*
 * Passes only message wrappers whose payload is non-null, so a filtered stream drops the rest.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.functions.Predicate
import xy.ixbero.android.message.model.TimMessageWrapper

private object NonNullPredicate : Predicate<TimMessageWrapper> {
	override fun test(t: TimMessageWrapper): Boolean {
		return t.payload != null
	}
}
