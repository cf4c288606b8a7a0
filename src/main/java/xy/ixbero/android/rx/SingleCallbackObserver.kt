/*
 * Forwards a Single's start, success and error to lambdas, as built by Single.subscribeBy; only
 * the success callback is required.
 */
package xy.ixbero.android.rx

import io.reactivex.observers.DisposableSingleObserver
import xy.ixbero.android.util.Logger

class SingleCallbackObserver<T> constructor(
    private val onSuccessAction: (T) -> Unit,
    private val onStartAction: (() -> Unit)?,
    private val onErrorAction: ((Throwable) -> Unit)?
) : DisposableSingleObserver<T>() {
    override fun onSuccess(t: T & Any) {
        onSuccessAction(t)
    }

    override fun onStart() {
        onStartAction?.invoke()
    }

    override fun onError(e: Throwable) {

        // Without an error callback, the failure is only printed and goes no further.
        if (onErrorAction == null)
            e.printStackTrace()
        else {

            // Logging, when enabled, comes before the callback.
            if (Logger.isLogEnabled()) {
                val logger = Logger.getDefault()
                e.printStackTrace()
                logger.error("onError: ${e.message}", null)
            }

            onErrorAction.invoke(e)
        }
    }
}
