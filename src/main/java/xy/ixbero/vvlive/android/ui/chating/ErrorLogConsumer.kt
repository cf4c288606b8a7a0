/*
 * Logs a throwable at error level when logging is enabled; a null throwable logs an empty string.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.functions.Consumer
import xy.ixbero.android.util.Logger

private object ErrorLogConsumer : Consumer<Throwable> {
	override fun accept(t: Throwable?) {
		if (Logger.isLogEnabled()) {
			Logger.getDefault().error(t?.toString() ?: "", null)
		}
	}
}
