/*
 * Runs IntervalTimer(100) on Robolectric's main looper. idleFor advances the looper clock by
 * exactly the given time and runs whatever falls due, so tick times come out exact. ticks records
 * each tick's elapsed value, and finishes counts the onFinish calls.
 */
package ixbero.vvlive.android.view

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntervalTimerTest {

    private val ticks = ArrayList<Long>()
    private var finishes = 0

    private val timer = object : IntervalTimer(100) {
        override fun onTick(elapsed: Long) {
            ticks.add(elapsed)
        }

        override fun onFinish() {
            finishes++
        }
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun ticksEveryIntervalUntilStopped() {
        timer.start()
        idleFor(350)

        // In 350 ms the timer ticks at 0, 100, 200 and 300; the next tick would be at 400.
        assertEquals(listOf(0L, 100L, 200L, 300L), ticks)
        assertEquals(1, finishes)            // start() stops a previous run first

        // stop ends the ticks and counts a second finish. elapsedTime stays at the 350 ms reached
        // when it stopped.
        timer.stop()
        idleFor(500)
        assertEquals(4, ticks.size)
        assertEquals(2, finishes)
        assertEquals(350L, timer.elapsedTime)
    }

    @Test
    fun restartingBeginsTheCountAgain() {
        timer.start()
        idleFor(250)
        // A second start 250 ms in begins the count again, so its first tick reports 0.
        timer.start()
        idleFor(0)

        assertEquals(0L, ticks.last())
    }
}
