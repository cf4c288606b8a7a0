/*
 * Draws one grey dashed line through the middle of its bounds, either horizontal or vertical. The
 * paint is set up once in init with 8dp dashes, 4dp gaps and a 1dp stroke, all converted with
 * DensityUtil.dp. Only the orientation can change after construction.
 */
package xy.ixbero.vvlive.android.view.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.base.ui.util.DensityUtil

class DashedLineDrawable : Drawable() {
    companion object {
    }

    private val paint: Paint
    private var color = 0xFFD1D0D0.toInt()
    private var dashOn = DensityUtil.dp(8).toFloat()
    private var dashOff = DensityUtil.dp(4).toFloat()
    private var strokeWidth = DensityUtil.dp(1).toFloat()
    // 0 draws a horizontal line, any other value a vertical one
    private var orientation: Int = 0

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        // The interval array alternates on and off lengths, and a phase of 0 means the line begins
        // with a dash.
        paint.pathEffect = DashPathEffect(floatArrayOf(dashOn, dashOff), 0f)
    }

    /**
     * Does not invalidate, so a new orientation appears only at the next draw.
     */
    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val bounds = getBounds()
        if (orientation == 0) {
            // Coordinates start at 0 rather than bounds.left or bounds.top; a height of 10 puts
            // the line at y 5.
            val offset = bounds.height() * 0.5f
            canvas.drawLine(0f, offset, bounds.width().toFloat(), offset, paint)
        } else {
            val offset = bounds.width() * 0.5f
            canvas.drawLine(offset, 0f, offset, bounds.height().toFloat(), paint)
        }
    }

    /**
     * Alpha and colour filters are ignored, and the paint keeps its fixed colour.
     */
    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
