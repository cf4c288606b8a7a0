/*
 * Two callbacks: onLoadStart, and onError with a failed flag and a nullable Throwable.
 */
package xy.ixbero.android.lifecycle.host

interface ErrorHandler {
    fun onError(failed: Boolean, error: Throwable?)

    fun onLoadStart()
}
