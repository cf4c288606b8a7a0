/*
 * Forwards a Completable's start, completion and error events to caller-supplied lambdas, as built
 * by Completable.subscribeBy.
 */
package xy.ixbero.android.rx

import io.reactivex.observers.DisposableCompletableObserver
import xy.ixbero.android.util.Logger

/**
 * The completion callback is required; the start and error callbacks are optional.
 */
class CompletableCallbackObserver
constructor(
    private val onCompleteAction: () -> Unit,
    private val onStartAction: (() -> Unit)?,
    private val onErrorAction: ((Throwable) -> Unit)?
) : DisposableCompletableObserver() {
    override fun onComplete() {
        onCompleteAction()
    }

    override fun onStart() {
        onStartAction?.invoke()
    }

    override fun onError(e: Throwable) {

        // Without an error callback, the failure is only printed.
        if (onErrorAction == null)
            e.printStackTrace()
        else {

            // The trace and message are emitted only when logging is enabled; the error callback
            // runs either way, after any logging.
            if (Logger.isLogEnabled()) {
                val logger = Logger.getDefault()
                e.printStackTrace()
                logger.error("onError: ${e.message}", null)
            }

            onErrorAction.invoke(e)
        }
    }
}
