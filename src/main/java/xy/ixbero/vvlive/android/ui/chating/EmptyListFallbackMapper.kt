/*
 * Emits the given list as it is, but switches to the fallback observable when the list is empty.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.Observable
import io.reactivex.functions.Function

private class EmptyListFallbackMapper(private val fallback: Observable<List<String>>) : Function<List<String>, Observable<List<String>>> {
	override fun apply(t: List<String>): Observable<List<String>> {
		return if (t.isEmpty()) fallback else Observable.just(t)
	}
}
