/*
 * Subscribes each RxJava source type with a lambda-backed observer and returns that observer as
 * the Disposable; the data callback comes last so it can be a trailing lambda, and the rest
 * default to null. Also helps dispose and collect disposables.
 */
package xy.ixbero.android.rx

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableContainer

fun <T> Observable<T>.subscribeBy(
    onStart: (() -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null,
    onNext: (T) -> Unit
): Disposable {
    return ObservableCallbackObserver<T>(onNext, onStart, onError, onComplete).also {
        subscribe(it)
    }
}


/**
 * With no callbacks, items and completion are dropped and errors are only printed by
 * LoggingObserver.
 */
fun <T> Observable<T>.subscribeBy(): Disposable {
    return LoggingObserver<T>().also {
        subscribe(it)
    }
}

fun <T> Flowable<T>.subscribeBy(
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null,
    onNext: (T) -> Unit
): Disposable {
    val subscriber = FlowableCallbackSubscriber(onNext, onError, onComplete)
    subscribe(subscriber)
    return subscriber
}


fun <T : Any> Single<T>.subscribeBy(
    onStart: (() -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onSuccess: (T) -> Unit
): Disposable {

    return SingleCallbackObserver(onSuccess, onStart, onError).also {
        subscribe(it)
    }
}


fun Completable.subscribeBy(
    onStart: (() -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: () -> Unit
): Disposable {

    return CompletableCallbackObserver(onComplete, onStart, onError).also {
        subscribe(it)
    }
}


fun <T> Maybe<T>.subscribeBy(

    onStart: (() -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null,
    onSuccess: (T) -> Unit
): Disposable {

    // The observer takes its callbacks in a different order than this signature: onComplete,
    // onStart, onError, then onSuccess.
    return MaybeCallbackObserver(onComplete, onStart, onError, onSuccess).also {
        subscribe(it)
    }
}

/**
 * Does nothing for a null reference or one already disposed.
 */
fun Disposable?.disposeIfNotDisposed() {
    this?.apply {
        if (!isDisposed) {
            dispose()
        }
    }
}

/**
 * A null container leaves the disposable untracked; the receiver is returned so calls can be
 * chained.
 */
fun Disposable.addTo(compositeDisposable: DisposableContainer?): Disposable {
    compositeDisposable?.add(this)
    return this
}
