/*
 * Wraps an animation drawable and a result drawable and shows one of them at a time: start shows
 * the animation and stop switches to the result. The invalidate and schedule callbacks of the
 * shown drawable are forwarded to this wrapper's host. The first draw of the result drawable
 * schedules a 2000 ms delay, after which listener receives onFinished.
 */
package xy.ixbero.vvlive.android.face.cache

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock

class WebpAnimDrawable(val animDrawable: Drawable, private val resultDrawable: Drawable) : Drawable(), Animatable, Drawable.Callback, Runnable {


    private var currentDrawable: Drawable? = null
    private var running: Boolean = false
    private var startTime: Long = 0
    private var endScheduled: Boolean = false
    var listener: FinishListener? = null

    /**
     * State 1 shows animDrawable and state 2 shows resultDrawable; any other value leaves the
     * current drawable unchanged.
     */
    fun showState(state: Int) {
        when (state) {
            1 -> setCurrentDrawable(animDrawable)
            2 -> {
                setCurrentDrawable(resultDrawable)
            }
        }
    }

    fun setCurrentDrawable(drawable: Drawable?) {
        if (currentDrawable != drawable) {
            // Detaching the old drawable keeps its invalidations from reaching the host after the
            // swap.
            currentDrawable?.callback = null
            currentDrawable = drawable
            // Copies this wrapper's visibility, state, level, bounds and, on API 23 and up, layout
            // direction, so the swapped-in drawable matches what the host last set.
            drawable?.apply {
                callback = this@WebpAnimDrawable
                setVisible(this@WebpAnimDrawable.isVisible, true)
                setState(this@WebpAnimDrawable.state)
                setLevel(this@WebpAnimDrawable.level)
                bounds = this@WebpAnimDrawable.bounds
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setLayoutDirection(this@WebpAnimDrawable.layoutDirection)
                }
            }
            invalidateSelf()
        }
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSPARENT
    }

    override fun draw(canvas: Canvas) {
        currentDrawable?.apply {
            // endScheduled is never reset, so the finish delay is scheduled at most once per
            // instance even though draw runs on every frame.
            if (this == resultDrawable && !endScheduled) {
                endScheduled = true
                startTime = SystemClock.uptimeMillis()
                this@WebpAnimDrawable.scheduleSelf(finishRunnable, startTime + 2000)
            }
            this.draw(canvas)
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        currentDrawable?.bounds = bounds
    }

    override fun setAlpha(alpha: Int) {
        //no effect
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        // The child is replaced by this wrapper so that the host's callback works with the
        // drawable it actually holds.
        callback?.unscheduleDrawable(this, what)
    }

    override fun invalidateDrawable(who: Drawable) {
        callback?.invalidateDrawable(this)
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        callback?.scheduleDrawable(this, what, `when`)
    }

    override fun isRunning(): Boolean {
        return running
    }

    override fun start() {
        running = true
        showState(1)
    }

    override fun stop() {
        running = false
        showState(2)
    }

    /**
     * Runs on the host's scheduler after the delay set in draw; nothing happens when no listener
     * is set.
     */
    private val finishRunnable = Runnable {
        listener?.onFinished(this@WebpAnimDrawable)
    }

    companion object {

    }

    override fun run() {
    }

    interface FinishListener {
        fun onFinished(drawable: Drawable)
    }

}
