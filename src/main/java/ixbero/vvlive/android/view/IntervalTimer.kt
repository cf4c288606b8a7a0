/*
 * A repeating timer driven by a Handler bound to the thread that creates it. start resets the
 * start time and posts a run message; each run message calls onTick with the time since start and
 * schedules the next one. stop cancels pending ticks and posts a stop message that calls onFinish.
 */
package ixbero.vvlive.android.view

import android.os.Handler
import android.os.Message
import android.os.SystemClock

abstract class IntervalTimer(val interval: Long) {
    companion object {
        private var runCode = 1
        private var stopCode = 2
    }

    private var startTime: Long = 0
    private var lastTickTime: Long = 0
    private var stopped: Boolean = false

    /**
     * lastTickTime is only set when a stop message is handled, so this spans from start to the
     * last handled stop.
     */
    val elapsedTime: Long
        get() = lastTickTime - startTime

    abstract fun onTick(elapsed: Long)

    abstract fun onFinish()

    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == stopCode) {
                lastTickTime = SystemClock.elapsedRealtime()
                onFinish()
                return
            }

            synchronized(this@IntervalTimer) {
                if (stopped) {
                    return
                }

                val lastTickStart = SystemClock.elapsedRealtime()
                onTick(lastTickStart - startTime)
                // take into account user's onTick taking time to execute
                var delay = lastTickStart + interval - SystemClock.elapsedRealtime()

                // if onTick took longer than one interval, skip ahead to the next
                // interval boundary
                while (delay < 0) {
                    // For example, with interval 100 and an onTick that takes 250, delay goes from
                    // -150 to -50 to 50.
                    delay += interval
                }

                sendMessageDelayed(obtainMessage(runCode), delay)
            }
        }
    }

    @Synchronized
    fun stop() {
        stopped = true
        handler.removeMessages(runCode)
        handler.sendMessage(handler.obtainMessage(stopCode))
    }

    @Synchronized
    fun start(): IntervalTimer {
        // Because start calls stop first, each start queues an onFinish call ahead of its first
        // tick.
        stop()
        stopped = false
        startTime = SystemClock.elapsedRealtime()
        handler.sendMessage(handler.obtainMessage(runCode))
        return this
    }
}
