package xy.ixbero.vvlive.android.ui.chating

import android.graphics.drawable.Animatable
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

/**
 * Driven only by start(), stop(), resume() and clearAnimation(); running tracks whether the
 * rotation is currently on the view.
 */
class SpinnerAnimator(private val view: View): Animatable {

    private var running = false
    // Set to 1 by start() and reset by stop(); lets resume() restart after clearAnimation()
    private var resumeFlag: Int = 0

    override fun isRunning(): Boolean {
        return running
    }

    override fun start() {
        if (!running) {
            running = true
            resumeFlag = 1
            // The pivot is taken from the size at this moment; before layout both are 0, so the
            // turn is about the top-left corner.
            val rotate = RotateAnimation(0f, 360f, (view.width / 2).toFloat(), (view.height / 2).toFloat())
            rotate.repeatCount = RotateAnimation.INFINITE
            rotate.interpolator = LinearInterpolator()
            // One full turn per 4000 ms, repeated with no end at constant speed.
            rotate.duration = 4000
            view.startAnimation(rotate)
        }
    }
    override fun stop() {
        resumeFlag = 0
        if (running) {
            running = false
            view.clearAnimation()
        }
    }

    /**
     * Restarts the rotation if it was started and not stopped since
     */
    fun resume() {
        if (!running && resumeFlag == 1) {
            start()
        }
    }

    /**
     * Clears the rotation without forgetting that it was started
     */
    fun clearAnimation() {
        // resumeFlag stays 1 here, so a later resume() can start again.
        running = false
        view.clearAnimation()
    }
}
