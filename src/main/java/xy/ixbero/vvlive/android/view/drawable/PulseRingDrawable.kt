/*
 * Animatable drawable that draws two white rings that grow from startRadius to endRadius and fade
 * as they grow. start schedules tickRunnable through the drawable callback about every 16 ms. Each
 * tick advances both progress values by 0.01, wraps any value past 1 back to 0, and invalidates.
 * The second ring starts at -0.5, so it trails the first by 50 ticks. Scheduling and redraws
 * depend on the Callback set by the host view.
 */
package xy.ixbero.vvlive.android.view.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import org.jetbrains.anko.withAlpha

class PulseRingDrawable(private var startRadius: Float, private var endRadius: Float) : Drawable(), Animatable {
    private val color = Color.WHITE
    private val paint: Paint
    private val secondPaint: Paint
    private var radius = startRadius
    private var secondRadius = startRadius
    private var progress = 0f
    /**
     * Starting at -0.5 makes the second ring's radius fall below startRadius for its first 50
     * ticks.
     */
    private var secondProgress = -0.5f
    private var running = false

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        secondPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    fun setStartRadius(radius: Float) {
        startRadius = radius
    }

    fun setEndRadius(radius: Float) {
        endRadius = radius
    }

    private val tickRunnable = object : Runnable {
        override fun run() {
            // Wrapping is checked before the increment, so a progress that has just passed 1
            // restarts at 0.01, giving a cycle of roughly 100 ticks, or about 1.6 s.
            if (progress > 1f)
                applyProgress(0f)
            if (secondProgress > 1f)
                applySecondProgress(0f)
            applyProgress(progress + 0.01f)
            applySecondProgress(secondProgress + 0.01f)
            // Removes any pending copy before rescheduling, so only one tick is ever queued.
            unscheduleSelf(this)
            invalidateSelf()
            scheduleSelf(this, SystemClock.uptimeMillis() + 16)
        }
    }

    private fun applyProgress(progress: Float) {
        this.progress = progress
        // Alpha is (1 - progress) × 200, clamped to 0..255; progress 0.25 gives 150, and progress
        // 1 gives 0.
        paint.color = color.withAlpha(Math.max(0, Math.min(((1f - progress) * 200).toInt(), 255)))
    }

    private fun applySecondProgress(secondProgress: Float) {
        this.secondProgress = secondProgress
        // Uses the same formula scaled by 120, so this ring is fainter; progress -0.5 gives 180.
        secondPaint.color = color.withAlpha(Math.max(0, Math.min(((1f - secondProgress) * 120).toInt(), 255)))
    }

    /**
     * Linear interpolation; for example, a start of 10, an end of 50 and progress 0.5 give a
     * radius of 30.
     */
    private fun currentRadius() = startRadius + (endRadius - startRadius) * progress

    private fun currentSecondRadius() = startRadius + (endRadius - startRadius) * secondProgress

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun setAlpha(alpha: Int) {

    }

    override fun draw(canvas: Canvas) {
        // The centre is half the shorter side, measured from the canvas origin; bounds of 100 × 80
        // put it at (40, 40).
        val newSize = Math.min(bounds.width(), bounds.height()) shr 1
        val center = newSize.toFloat()
        canvas.drawCircle(center, center, currentRadius(), paint)
        canvas.drawCircle(center, center, currentSecondRadius(), secondPaint)
    }

    override fun isRunning(): Boolean {
        return running
    }

    /**
     * The running flag keeps repeated start calls from queuing extra runnables.
     */
    override fun start() {
        if (!running) {
            running = true
            scheduleSelf(tickRunnable, SystemClock.uptimeMillis() + 16)
        }
    }

    /**
     * Progress is not reset, so a later start resumes from the same phase.
     */
    override fun stop() {
        unscheduleSelf(tickRunnable)
        running = false
    }
}
