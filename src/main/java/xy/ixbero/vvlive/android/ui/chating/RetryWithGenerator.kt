/*
 * Adapts an Observable or a Completable so that an ApiException with errcode 400601 triggers a
 * resubscription driven by the generator's source, while every other error ends the stream. Before
 * that check, a plain Exception is turned into an ApiException when ApiError.fromException
 * recognises it.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.CompletableTransformer
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException

class RetryWithGenerator<T>(val generator: () -> ObservableSource<*>) : CompletableTransformer, ObservableTransformer<T, T> {

    /**
     * Maps each upstream error to the source that decides the retry: under retryWhen, every item
     * it emits causes one resubscription, and an error ends the stream.
     */
    private inner class RetryErrorMapper : Function<Throwable, ObservableSource<*>> {

        override fun apply(error: Throwable): ObservableSource<*> = when {
            error is ApiException -> error
            error is Exception -> ApiError.fromException(error)?.let { ApiException(it, error) } ?: error
            else -> error
        }.let { e ->
            return@let if (e is ApiException && e.error.errcode == 400601) {
                generator()
            } else {
                Observable.error<Throwable>(e)
            }
        }
    }

    /**
     * Error handling runs on the computation scheduler, so the generator's source is subscribed
     * there.
     */
    override fun apply(upStream: Observable<T>): ObservableSource<T> {
        return upStream.retryWhen { errorFlowable ->
            errorFlowable
                    .observeOn(Schedulers.computation())
                    .flatMap(RetryErrorMapper())
        }
    }

    override fun apply(upstream: Completable): CompletableSource {
        // The Completable variant works on a Flowable, so it converts to Observable and back,
        // keeping only the latest item under backpressure.
        return upstream.retryWhen { errorFlowable ->
            errorFlowable
                    .toObservable()
                    .observeOn(Schedulers.computation())
                    .flatMap(RetryErrorMapper())
                    .toFlowable(BackpressureStrategy.LATEST)
        }
    }
}
