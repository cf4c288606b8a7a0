/*
 * Reports a fixed intrinsic size and fills its canvas with the colour given to setColor, drawing
 * nothing while that colour is the default transparent.
 */
package xy.ixbero.vvlive.android.view.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class SolidColorDrawable(private val width: Int, private val height: Int) : Drawable() {
    /**
     * Square convenience constructor that uses one size for both width and height.
     */
    constructor(size: Int) : this(size, size)

    private var color = Color.TRANSPARENT

    /**
     * Does not invalidate, so the new colour shows only at the next draw.
     */
    fun setColor(color: Int) {
        this.color = color
    }

    override fun getIntrinsicWidth(): Int {
        return width
    }

    override fun getIntrinsicHeight(): Int {
        return height
    }

    override fun draw(canvas: Canvas) {
        if (color != Color.TRANSPARENT) {
            // drawColor fills the whole canvas clip, not just this drawable's bounds.
            canvas.drawColor(color)
        }
    }

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(filter: ColorFilter?) {

    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSPARENT
    }
}
