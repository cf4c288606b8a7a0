/*
 * Event bus on a serialized PublishSubject: post forwards any object to current observers, and
 * observe and observeOfType expose the stream as a Flowable, optionally filtered by class.
 */
package xy.ixbero.android.util

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

open class RxBus {

    private val bus: Subject<Any>

    init {
        bus = PublishSubject.create<Any>().toSerialized()
    }

    fun post(o: Any) {
        // An event posted while no one observes is dropped, not buffered.
        if (bus.hasObservers()) {
            bus.onNext(o)
        }
    }

    fun observe(): Flowable<Any> {
        // LATEST keeps only the newest pending event when a subscriber falls behind.
        return bus.toFlowable(BackpressureStrategy.LATEST)
    }

    fun <T : Any> observeOfType(clzz: Class<T>): Flowable<T> {
        return bus.toFlowable(BackpressureStrategy.LATEST).ofType(clzz)
    }

    companion object {
        val instance: RxBus = RxBus()

        /**
         * Returns a new, empty CompositeDisposable with no link to any bus.
         */
        fun createBus(): CompositeDisposable {
            return CompositeDisposable()
        }
    }
}
