package xy.ixbero.android.rx

import io.reactivex.subscribers.DisposableSubscriber

/**
 * Subscriber that ignores all events and only prints errors.
 */
open class DefaultSubscriber<T> : DisposableSubscriber<T>() {
    override fun onComplete() {
    }

    override fun onNext(t: T) {
    }

    /**
     * The nullable parameter and safe call keep a null error from throwing.
     */
    override fun onError(e: Throwable?) {
        e?.printStackTrace()
    }
}
