/*
 * A LinearLayout with a CLOSE or OPEN state; while OPEN it intercepts touch events so its children
 * receive none, and otherwise touches are handled as in a plain LinearLayout. currentState can
 * only be changed inside the class, and the parent is kept as a ViewGroup while attached.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.graphics.Rect
import android.support.v4.view.MotionEventCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.LinearLayout

class SlidingLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    companion object {
        const val CLOSE = 0
        const val OPEN = 1
    }

    var currentState: Int = CLOSE
        private set(value) {
            field = value
        }

    val isExpanded: Boolean
        get() = (currentState == OPEN)

    private val hitRect = Rect()
    private var parentGroup: ViewGroup? = null
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The cast throws if the parent is not a ViewGroup.
        parentGroup = parent as ViewGroup
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        parentGroup = null
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Returning true from the down event on takes the whole gesture away from the children.
        if (isExpanded) {
            return true
        }

        when (MotionEventCompat.getActionMasked(event)) {
            MotionEvent.ACTION_DOWN -> {
            }

            MotionEvent.ACTION_UP -> {
            }
        }

        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        MotionEventCompat.getActionMasked(event)

        return super.onTouchEvent(event)
    }
}
