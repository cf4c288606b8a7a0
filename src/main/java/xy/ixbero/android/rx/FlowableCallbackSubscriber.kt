/*
 * Forwards a Flowable's items, completion and errors to lambdas; it extends DefaultSubscriber,
 * whose error printing applies when no error callback is given.
 */
package xy.ixbero.android.rx

import xy.ixbero.android.util.Logger

class FlowableCallbackSubscriber<T>
constructor(
    private val onNextAction: (T) -> Unit,
    private val onErrorAction: ((Throwable) -> Unit)?,
    private val onCompleteAction: (() -> Unit)?
) : DefaultSubscriber<T>() {
    override fun onNext(t: T) {
        onNextAction(t)
    }

    /**
     * With no completion callback, completion is ignored.
     */
    override fun onComplete() {
        onCompleteAction?.invoke()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onError(e: Throwable?) {

        if (onErrorAction == null)
            super.onError(e)
        else {

            // Logging needs a non-null error to read its message, so a null error skips it.
            if (e != null) {
                if (Logger.isLogEnabled()) {
                    val logger = Logger.getDefault()
                    e.printStackTrace()
                    logger.error("onError: ${e.message}", null)
                }
            }

            // The error is passed on as received, even when it is null
            (onErrorAction as (Throwable?) -> Unit).invoke(e)
        }
    }

}
