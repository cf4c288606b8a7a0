package xy.ixbero.android.rx

import io.reactivex.observers.DisposableObserver

/**
 * Observer that ignores all events and only prints errors.
 */
open class LoggingObserver<T> : DisposableObserver<T>() {
    /**
     * Handling the error here means it is not passed on to RxJavaPlugins.
     */
    override fun onError(e: Throwable) {

        e.printStackTrace()

    }

    override fun onNext(t: T & Any) {
    }

    override fun onComplete() {
    }

    override fun onStart() {
    }

}
