/*
 * Forwards a Maybe's start and its one outcome (success with an item, empty completion or error)
 * to lambdas; only the success callback is required.
 */
package xy.ixbero.android.rx

import io.reactivex.observers.DisposableMaybeObserver
import xy.ixbero.android.util.Logger

class MaybeCallbackObserver<T>
constructor(
    private val onCompleteAction: (() -> Unit)?,
    private val onStartAction: (() -> Unit)?,
    private val onErrorAction: ((Throwable) -> Unit)?,
    private val onSuccessAction: (T) -> Unit
) : DisposableMaybeObserver<T>() {
    /**
     * A Maybe that ends empty calls onComplete instead of onSuccess, so with no completion
     * callback an empty result passes silently.
     */
    override fun onComplete() {
        onCompleteAction?.invoke()
    }

    override fun onStart() {
        onStartAction?.invoke()
    }

    override fun onSuccess(item: T & Any) {
        onSuccessAction(item)
    }

    override fun onError(e: Throwable) {

        if (onErrorAction == null)
            e.printStackTrace()
        else {

            if (Logger.isLogEnabled()) {
                val logger = Logger.getDefault()
                e.printStackTrace()
                logger.error("onError: ${e.message}", null)
            }

            onErrorAction.invoke(e)
        }
    }

}
