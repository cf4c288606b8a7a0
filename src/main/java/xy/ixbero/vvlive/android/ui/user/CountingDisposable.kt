/*
 * An AtomicInteger whose awaitValue spins, yielding the thread, until the count equals the target
 * or dispose is called. reset clears the disposed flag so the same instance can wait again.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.disposables.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 等待计数达到指定值才进行下一步，dispose 后停止等待
 */
class CountingDisposable : AtomicInteger(0), Disposable {
    private val disposed = AtomicBoolean(false)

    fun awaitValue(value: Int) {
        while (!compareAndSet(value, value)) {
            Thread.yield()
            if (isDisposed) break
        }
    }

    override fun isDisposed(): Boolean = disposed.get()

    fun reset() {
        disposed.compareAndSet(true, false)
    }

    override fun dispose() {
        disposed.compareAndSet(false, true)
    }

    override fun toByte(): Byte = toInt().toByte()

    override fun toShort(): Short = toInt().toShort()
}
