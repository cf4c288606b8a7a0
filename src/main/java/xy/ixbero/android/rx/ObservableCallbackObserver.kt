/*
 * Forwards an Observable's start, items, completion and errors to lambdas; it extends
 * LoggingObserver, so a missing error callback falls back to printing the trace.
 */
package xy.ixbero.android.rx

import xy.ixbero.android.util.Logger

class ObservableCallbackObserver<T>
constructor(
    private val onNextAction: (T) -> Unit,
    private val onStartAction: (() -> Unit)?,
    private val onErrorAction: ((Throwable) -> Unit)?,
    private val onCompleteAction: (() -> Unit)?
) : LoggingObserver<T>() {
    /**
     * Each item goes to the required callback.
     */
    override fun onNext(t: T & Any) {
        onNextAction(t)
    }

    override fun onStart() {
        onStartAction?.invoke()
    }

    override fun onComplete() {
        onCompleteAction?.invoke()
    }

    override fun onError(e: Throwable) {

        if (onErrorAction == null)
            super.onError(e)
        else {

            // Logging happens only when enabled, and always before the error callback runs.
            if (Logger.isLogEnabled()) {
                val logger = Logger.getDefault()
                e.printStackTrace()
                logger.error("onError: ${e.message}", null)
            }

            onErrorAction.invoke(e)
        }
    }
}
