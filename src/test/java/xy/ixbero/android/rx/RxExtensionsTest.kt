/*
 * Checks the order of callbacks that the subscribeBy extensions deliver for Observable, Single and
 * Completable: onStart first, then the values, then one terminal callback. Each test appends to a
 * shared list and asserts right after subscribing. The sources are built with just, error and
 * complete and no scheduler, so all calls have happened by then.
 */
package xy.ixbero.android.rx

import android.app.Application
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RxExtensionsTest {

    /**
     * JUnit creates a new test instance for each method, so every test starts with an empty list.
     */
    private val calls = ArrayList<String>()

    @Test
    fun anObservableStartsThenDeliversThenCompletes() {
        // Positional arguments are onStart, onError and onComplete, and the trailing lambda is
        // onNext.
        Observable.just(1, 2).subscribeBy({ calls.add("start") }, { calls.add("error") }, { calls.add("complete") }) {
            calls.add("next $it")
        }
        assertEquals(listOf("start", "next 1", "next 2", "complete"), calls)
    }

    @Test
    fun aFailingObservableStartsThenFails() {
        Observable.error<Int>(IllegalStateException("x")).subscribeBy(onStart = { calls.add("start") },
            onError = { calls.add("error ${it.message}") }, onNext = { calls.add("next") })
        // After the error neither onNext nor a completion callback runs, and the error's message x
        // is recorded.
        assertEquals(listOf("start", "error x"), calls)
    }

    @Test
    fun aSingleStartsThenSucceedsOrFails() {
        // For Single the trailing lambda is onSuccess. Both subscriptions append to the same list,
        // so the expected list holds start twice.
        Single.just("u").subscribeBy({ calls.add("start") }, { calls.add("error") }) { calls.add("success $it") }
        Single.error<String>(RuntimeException("y")).subscribeBy({ calls.add("start") }, { calls.add("error ${it.message}") }) {
            calls.add("success")
        }
        assertEquals(listOf("start", "success u", "start", "error y"), calls)
    }

    @Test
    fun aCompletableStartsThenCompletes() {
        Completable.complete().subscribeBy({ calls.add("start") }, { calls.add("error") }) { calls.add("complete") }
        assertEquals(listOf("start", "complete"), calls)
    }
}
