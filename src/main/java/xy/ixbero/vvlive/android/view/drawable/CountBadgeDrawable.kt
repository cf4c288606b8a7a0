/*
 * Wraps another drawable and draws the current count as centred white text on top of it. When
 * built with a null drawable it wraps the shared transparent emptyDrawable instead, and draw then
 * paints a red filled circle behind the number. The digit height is measured once in init and
 * reused by every draw, and setCount only triggers a redraw when the value actually changes.
 */
package xy.ixbero.vvlive.android.view.drawable

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v7.graphics.drawable.DrawableWrapper

@SuppressLint("RestrictedApi")
class CountBadgeDrawable(context: Context, drawable: Drawable?) : DrawableWrapper(drawable) {
    companion object {
        /**
         * Shared sentinel: draw compares the wrapped drawable against this instance to decide
         * whether to paint the red circle.
         */
        val emptyDrawable = ColorDrawable(0)
    }

    private var count: Int = 0
    private var textSize = 12f
    private var minHeight: Int = 0
    private var minWidth: Int = 0
    private val textBounds = Point()
    private var countText = "0"
    private val paint: Paint
    private val context: Context

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.textAlign = Paint.Align.CENTER
        this.context = context.applicationContext
        // Uses scaledDensity, so the 11-unit text follows the user's font scale while the 12-unit
        // minimum size follows plain density.
        textSize = context.resources.displayMetrics.scaledDensity * 11f
        minHeight = (12 * context.resources.displayMetrics.density).toInt()
        minWidth = (12 * context.resources.displayMetrics.density).toInt()
        if (getWrappedDrawable() == null) {
            setWrappedDrawable(emptyDrawable)
        }
        paint.textSize = textSize
        val bounds = Rect()
        // The height of a single digit is cached for vertical centring, so draw never has to
        // measure text.
        paint.getTextBounds("8", 0, 1, bounds)
        textBounds.x = bounds.width()
        textBounds.y = bounds.height()
    }

    fun getCount(): Int {
        return count
    }

    fun setCount(count: Int) {
        // Skips rebuilding the text and invalidating when the count is unchanged.
        if (this.count != count) {
            this.count = count
            countText = this.count.toString()
            invalidateSelf()
        }
    }

    override fun getIntrinsicWidth(): Int {
        // For example, at density 2 the minimum is 24 pixels, so a wrapped drawable 18 pixels wide
        // still reports 24.
        return Math.max(minWidth, super.getIntrinsicWidth())
    }

    override fun getIntrinsicHeight(): Int {
        return Math.max(minHeight, super.getIntrinsicHeight())
    }

    override fun draw(c: Canvas) {
        super.draw(c)
        val bounds = getBounds()
        if (getWrappedDrawable() == emptyDrawable) {
            // The circle's centre and radius come from the width alone, so it fills a square
            // bounds exactly.
            val x = bounds.width() / 2f
            val y = x
            val radius = x
            // Saves and restores the colour because the same paint draws the white text
            // afterwards.
            val color = paint.color
            paint.color = 0xFFE53935.toInt()
            c.drawCircle(x, y, radius, paint)
            paint.color = color
        }
        val x = bounds.width() / 2
        // The baseline sits half a digit below the centre, so digits look vertically centred; for
        // example, height 24 and digit height 10 give a baseline of 17.
        val y = bounds.height() / 2 + textBounds.y / 2
        c.drawText(countText, x.toFloat(), y.toFloat(), paint)
    }
}
