/*
 * Draws a translucent mask over or under the image, in a rectangle, rounded rectangle or circle.
 * The mask is either a vertical gradient shader built from the view size or the paint's flat
 * color. onSizeChanged builds the shader and clip rectangles, and both it and the singleMaskColor
 * setter keep the paint's shader in line with that flag. onDraw calls drawMask after or before the
 * image according to maskDrawingOver.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import org.jetbrains.anko.dip
import org.jetbrains.anko.withAlpha

open class MaskImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : android.support.v7.widget.AppCompatImageView(context, attrs, defStyle) {

    /**
     * Only a real change swaps the shader. Before the first size change gradientShader is null, so
     * switching to false leaves the paint without a shader until onSizeChanged runs.
     */
    var singleMaskColor = false
        set(value){
            if(field!=value) {
                field = value
                if (!value) {
                    maskPaint.shader = gradientShader
                } else {
                    maskPaint.shader = null
                }
            }
        }
    var circleMask = false
    var roundRectMask = false

    private val maskPaint = android.graphics.Paint()

    private val clipRect = android.graphics.Rect()
    private val clipRectF = RectF()

    /**
     * Corner radius in pixels for the rounded-rectangle mask, 4dp by default.
     */
    var roundRatio = dip(4).toFloat()

    var maskDrawingOver = true

    private var gradientShader: android.graphics.Shader? = null

    init {
        maskPaint.style = android.graphics.Paint.Style.FILL
        // This flat color only shows when no shader is set, that is, in single-color mode.
        maskPaint.color = 0x80000000.toInt()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Everything here is rebuilt only when the size differs from the stored rectangle.
        if (clipRect.width() != width || clipRect.height() != height) {
            clipRect.set(0,0,width, height)
            clipRectF.set(clipRect)

            // Top-to-bottom gradient of one RGB value at alpha 0, 0x27 at 70% of the height and
            // 0xB4 at the bottom; CLAMP holds the end colors outside that span.
            gradientShader = android.graphics.LinearGradient(clipRect.left.toFloat(), clipRect.top.toFloat(), clipRect.left.toFloat(), clipRect.bottom.toFloat(),
                            intArrayOf(0x303232.withAlpha(0), 0x303232.withAlpha(0x27), 0x303232.withAlpha(0xB4)),
                            floatArrayOf(0f, 0.7f, 1f),
                            android.graphics.Shader.TileMode.CLAMP)

            if(!singleMaskColor){
                maskPaint.shader = gradientShader
            }else{
                maskPaint.shader = null
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        if(maskDrawingOver){
            super.onDraw(canvas)
            drawMask(canvas)
        }else{
            drawMask(canvas)
            super.onDraw(canvas)
        }
    }

    private fun drawMask(canvas: android.graphics.Canvas) {
        if(!singleMaskColor){
            // Gradient mode draws nothing until the view has been sized once.
            if(gradientShader==null){
                return
            }
            if(!circleMask){
                if(!roundRectMask) {
                    canvas.drawRect(clipRect, maskPaint)
                }else{
                    canvas.drawRoundRect(clipRectF, roundRatio, roundRatio, maskPaint)
                }
            }else{
                // The diameter equals the view height and the center sits at (h/2, h/2); a 100px
                // tall view gives center (50, 50), radius 50, touching the left edge.
                val radius = clipRect.height()/2f
                canvas.drawCircle(radius, radius, radius, maskPaint)
            }
        }else{
            if(!circleMask){
                if(!roundRectMask) {
                    canvas.drawRect(clipRect, maskPaint)
                }else{
                    canvas.drawRoundRect(clipRectF, roundRatio, roundRatio, maskPaint)
                }
            }else{
                val radius = clipRect.height()/2f
                canvas.drawCircle(radius, radius, radius, maskPaint)
            }
        }
    }
}
