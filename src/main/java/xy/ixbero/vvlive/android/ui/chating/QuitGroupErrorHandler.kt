/*
 * Recovers from a failed group quit by logging the error and then emitting the group id. The
 * stream goes on as if the quit had succeeded.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.util.ErrorCodeException as ApiException

private class QuitGroupErrorHandler(private val groupId: String) : Function<Throwable, ObservableSource<out String>> {
	override fun apply(t: Throwable): Observable<String> {

		if (t is ApiException) {
			// Codes 10013, 10025 and 10015 are logged at debug level, and other coded errors as
			// warnings.
			if (t.code == 10013 || t.code == 10025 || t.code == 10015) {
				if (Logger.isLogEnabled()) Logger.getDefault().debug("quit group ".plus(t.userMessage))
			} else {
				if (Logger.isLogEnabled()) Logger.getDefault().warn("quit group warn: ".plus(t.userMessage))
			}
		} else {
			if (Logger.isLogEnabled()) Logger.getDefault().error("quit group unknown error", t)
		}

		return Observable.just(groupId)
	}
}
