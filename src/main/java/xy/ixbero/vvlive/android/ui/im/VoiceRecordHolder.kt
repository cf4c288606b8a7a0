/*
 * Drives a hold-to-record voice panel: a touch listener on the press area starts recording on
 * down, watches for an upward swipe past a threshold, and ends on up or cancel, reporting each
 * step to eventListener as a numeric code. Two timers run while held: RecordCountdown refreshes
 * the seconds in timeText, and a PressCountDownTimer caps the hold, showing remaining seconds near
 * the end and ending the gesture by injecting a synthetic cancel. In PREVIEW mode the pressed flag
 * stays set after a release, so later taps report the preview release code until resetToPressHint
 * clears it.
 */
package xy.ixbero.vvlive.android.ui.im

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.os.CountDownTimer
import android.os.SystemClock
import android.os.Vibrator
import android.support.transition.TransitionManager
import android.support.v4.view.MotionEventCompat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.base.ui.util.DensityUtil
import xy.ixbero.vvlive.android.R
import ixbero.vvlive.android.view.IntervalTimer

class VoiceRecordHolder(private val itemView: View) {
    enum class RecordMode {
        ONE_TIME,
        PREVIEW
    }
    /**
     * ONE_TIME leaves pressed false after every release, so each press starts a new recording;
     * PREVIEW sets pressed after a release and lets resetToPressHint act.
     */
    var mode = RecordMode.ONE_TIME
    /**
     * Only when true does an upward swipe past the slop vibrate and report code 2; otherwise
     * release always reports 8.
     */
    var previewAllowed = false
    private val leftAnim = itemView.findViewById<LottieAnimationView>(R.id.anim_left)
    private val rightAnim = itemView.findViewById<LottieAnimationView>(R.id.anim_right)
    val tipText = itemView.findViewById<TextView>(R.id.tip)
    val remainText = itemView.findViewById<TextView>(R.id.remain)
    private val pressView = itemView.findViewById<View>(R.id.anim_press)
    val timeText = itemView.findViewById<TextView>(R.id.time)
    val iconView = itemView.findViewById<ImageView>(R.id.icon)
    val reRecordButton = itemView.findViewById<Button>(R.id.re_record)
    val okButton = itemView.findViewById<Button>(R.id.ok)

    /**
     * code: 1 按下开始, 2 上滑超过阈值, 4 上滑后松开, 8 松开, 16 预览状态下松开
     */
    interface RecordEventListener {
        fun onRecordEvent(code: Int)
    }

    interface RecordClickListener : View.OnClickListener
    var eventListener: RecordEventListener? = null
    var clickListener: RecordClickListener? = null
    /**
     * Never set by a press itself; it turns true only after a release in PREVIEW mode and then
     * decides whether the next down records, whether the next up reports 16, and whether
     * start/stopAnimations do anything.
     */
    var pressed = false
        private set
    private var countdown: IntervalTimer = RecordCountdown()
    private val timer = CountdownController()
    /**
     * Zero or less disables the hold limit; a changed value replaces the existing timer at its
     * next start or cancel.
     */
    fun setCountdownMillis(millis: Long) {
        timer.durationMillis = millis
    }
    val context: Context
        get() = itemView.context

    fun setButtonsVisible(reRecord: Boolean, ok: Boolean) {
        reRecordButton.visibility = when {
            reRecord -> View.VISIBLE
            else -> View.GONE
        }
        okButton.visibility = when {
            ok -> View.VISIBLE
            else -> View.GONE
        }
    }

    fun show() {
        itemView.visibility = View.VISIBLE
    }

    fun hide() {
        itemView.visibility = View.GONE
    }

    /**
     * Restores the idle state so the next press records again.
     */
    fun resetToPressHint() {
        if (mode == RecordMode.PREVIEW) {
            if (pressed) {
                stopAnimations()
            }
            pressed = false
            timeText.text = "按住"
        }
    }

    private val touchListener = TouchListener()

    init {
        pressView.isFocusable = true
        pressView.isFocusableInTouchMode = true
        pressView.isClickable = true
        pressView.setOnTouchListener(touchListener)

        // A clickable panel consumes touches that land on it outside the press area instead of
        // letting them fall through.
        itemView.isFocusable = true
        itemView.isFocusableInTouchMode = true
        itemView.isClickable = true

        // The wrapper reads the clickListener property at click time, so it can be assigned after
        // construction and both buttons share it.
        val clickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@VoiceRecordHolder.clickListener?.onClick(v)
            }
        }
        remainText.visibility = View.GONE
        reRecordButton.setOnClickListener(clickListener)
        okButton.setOnClickListener(clickListener)
    }

    /**
     * Both only act in the preview-held state; the touch handler calls updateAnimations directly
     * instead.
     */
    fun startAnimations() {
        if (pressed) {
            updateAnimations(pressed = true)
        }
    }

    fun stopAnimations() {
        if (pressed) {
            updateAnimations(pressed = false)
        }
    }

    /**
     * Sends ACTION_CANCEL through pressView so TouchListener's cancel branch stops the timers and
     * reports 4 or 8 like a release; the event came from the obtain pool, so it is recycled after
     * dispatch.
     */
    private fun dispatchCancelTouch() {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_CANCEL, touchListener.lastPoint.x.toFloat(), touchListener.lastPoint.y.toFloat(), 0)
        pressView.dispatchTouchEvent(event)
        event.recycle()
    }

    /**
     * Stopping rewinds each animation to progress 0 so the next play starts from the beginning;
     * progress is only written when not already 0.
     */
    private fun updateAnimations(pressed: Boolean) {
        if (pressed) {
            leftAnim.playAnimation()
            rightAnim.playAnimation()
        } else {
            leftAnim.cancelAnimation()
            if (leftAnim.progress != 0f) {
                leftAnim.progress = 0f
            }
            leftAnim.cancelAnimation()
            rightAnim.cancelAnimation()
            if (rightAnim.progress != 0f) {
                rightAnim.progress = 0f
            }
            rightAnim.cancelAnimation()
        }
    }

    private inner class TouchListener : View.OnTouchListener {
        /**
         * Holds the down position, not the latest one, so the swipe threshold is measured from
         * where the finger landed; it is zeroed on release.
         */
        val lastPoint = Point()
        /**
         * Marks that this gesture already ended: the first up or cancel sets it and later ones are
         * ignored until the next down, so a forced cancel from the hold limit followed by the real
         * lift reports only once.
         */
        private var moved = false
        /**
         * True while the finger sits above the threshold; it picks code 4 over 8 on release.
         */
        private var vibrated = false
        /**
         * E.g. with a down at y = 500 and slop 64, a move to y = 430 gives -70 < -64 and counts as
         * a swipe; moving back to y = 450 clears vibrated, so crossing again vibrates and reports
         * 2 once more.
         */
        private var slop = DensityUtil.dp(64)

        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            when (MotionEventCompat.getActionMasked(event)) {
                MotionEvent.ACTION_DOWN -> {
                    moved = false

                    lastPoint.x = event.x.toInt()
                    lastPoint.y = event.y.toInt()

                    vibrated = false
                    remainText.visibility = View.GONE

                    // In the preview-held state a press only resets the per-gesture flags; its
                    // release then reports 16.
                    if (!pressed) {
                        countdown.start()
                        timer.start()
                        timeText.text = "0\""
                        updateAnimations(pressed = true)
                        eventListener?.run {
                            onRecordEvent(1)
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val x = event.x.toInt()
                    val y = event.y.toInt()
                    if (y - lastPoint.y < -slop) {
                        if (!vibrated && previewAllowed) {
                            vibrated = true
                            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(200L)
                            eventListener?.run {
                                onRecordEvent(2)
                            }
                        }
                    } else {
                        vibrated = false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Identical to the cancel branch, so a gesture ends the same way whether the
                    // finger lifts or the hold limit injects a cancel.
                    if (!moved) {
                        lastPoint.set(0, 0)
                        moved = true
                        remainText.visibility = View.GONE
                        if (!pressed) {
                            countdown.stop()
                            timer.cancel()
                            updateAnimations(pressed = false)
                            eventListener?.run {
                                when {
                                    vibrated -> onRecordEvent(4)
                                    else -> onRecordEvent(8)
                                }
                            }
                            if (mode == RecordMode.PREVIEW) {
                                pressed = true
                            }
                        } else {
                            eventListener?.run {
                                onRecordEvent(16)
                            }
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (!moved) {
                        lastPoint.set(0, 0)
                        moved = true
                        remainText.visibility = View.GONE
                        if (!pressed) {
                            countdown.stop()
                            timer.cancel()
                            updateAnimations(pressed = false)
                            eventListener?.run {
                                when {
                                    vibrated -> onRecordEvent(4)
                                    else -> onRecordEvent(8)
                                }
                            }
                            if (mode == RecordMode.PREVIEW) {
                                pressed = true
                            }
                        } else {
                            eventListener?.run {
                                onRecordEvent(16)
                            }
                        }
                    }
                }
            }
            // Returning false leaves the event unconsumed, so pressView's own touch handling still
            // runs.
            return false
        }
    }

    private inner class CountdownController {
        private var timer: PressCountDownTimer? = null
        var durationMillis = 30000L
        /**
         * Builds the timer lazily and rebuilds it when durationMillis changed; a non-positive
         * duration cancels any existing timer and returns null, making start and cancel no-ops.
         * E.g. changing 30000 to 60000 cancels the 30 s timer and the next start runs a 60 s one.
         */
        fun getTimer(): PressCountDownTimer? {
            val previous = timer
            val millis = durationMillis
            return when {
                millis <= 0L -> {
                    previous?.cancel()
                    null
                }
                previous == null -> {
                    timer = PressCountDownTimer(millis)
                    timer
                }
                previous.durationMillis != millis -> {
                    previous.cancel()
                    timer = PressCountDownTimer(millis)
                    timer
                }
                else -> previous
            }
        }

        fun start() {
            getTimer()?.start()
        }

        fun cancel() {
            getTimer()?.cancel()
        }
    }
    private inner class PressCountDownTimer(val durationMillis: Long) : CountDownTimer(durationMillis, 1000L) {
        /**
         * Reaching the limit ends the gesture through a synthetic cancel, which reports 4 or 8
         * just as a lift would.
         */
        override fun onFinish() {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(200L)
            remainText.visibility = View.GONE
            dispatchCancelTouch()
        }

        override fun onTick(remain: Long) {
            // Under 15 s left the label appears once, animated through its parent with one
            // vibration; from 5 s down every tick vibrates. E.g. remain = 14300 shows 剩余14秒 since
            // the division drops the fraction.
            if (remain < 15000L) {
                if (remainText.visibility != View.VISIBLE) {
                    val parent = remainText.parent
                    if (parent != null && parent is ViewGroup) {
                        TransitionManager.beginDelayedTransition(parent)
                    }
                    remainText.visibility = View.VISIBLE
                    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibrator.vibrate(200L)
                }
                if (remain <= 5000L) {
                    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibrator.vibrate(200L)
                }
                remainText.text = "剩余${(remain / 1000L)}秒"
            }
        }
    }
    private inner class RecordCountdown() : IntervalTimer(1000L) {
        @SuppressLint("SetTextI18n")
        override fun onTick(millis: Long) {
            // Shows whole seconds followed by a quote mark, e.g. 3400 gives 3.
            timeText.text = "${(millis / 1000L)}\""
        }

        override fun onFinish() {
            // Only in PREVIEW mode does the label keep the final elapsedTime after stopping, so
            // the preview shows the recorded length.
            if (mode == RecordMode.PREVIEW) {
                timeText.text = "${(elapsedTime / 1000L)}\""
            }
        }
    }
    companion object
}
