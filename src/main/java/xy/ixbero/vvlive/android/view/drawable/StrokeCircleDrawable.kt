/*
 * Wraps a drawable and draws a 1.5dp white circle outline over it, fitted inside the bounds. The
 * stroke width is taken from AppComponentHolder.appc's context at construction, so that holder
 * must be ready before any instance is created.
 */
package xy.ixbero.vvlive.android.view.drawable

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.support.v7.graphics.drawable.DrawableWrapper
import org.jetbrains.anko.dip
import xy.ixbero.vvlive.android.service.AppComponentHolder

@SuppressLint("RestrictedApi")
class StrokeCircleDrawable(drawable: Drawable) : DrawableWrapper(drawable) {
    private val paint: Paint

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = AppComponentHolder.appc.getContext().dip(1.5f).toFloat()
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        val bounds = getBounds()
        // The stroke is centred on the path, so the radius is inset by half the stroke width; a
        // width of 48 and a stroke of 3 give 22.5, which keeps the outer edge at 24.
        val radius = bounds.width() / 2f - paint.strokeWidth / 2f
        canvas?.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)
    }
}
