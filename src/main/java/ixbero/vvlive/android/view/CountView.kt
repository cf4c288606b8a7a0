/*
 * Shows a numeric badge by handing the count to a CountBadgeDrawable, sizing the view to the
 * drawable's intrinsic size and stretching the drawable over the whole view after layout.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import xy.ixbero.vvlive.android.view.drawable.CountBadgeDrawable

class CountView : View {
    private val drawable: CountBadgeDrawable

    var count: Int
        get() = drawable.getCount()
        set(value) { drawable.setCount(value) }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttrs: Int = 0) : super(context, attrs, defStyleAttrs) {
        drawable = CountBadgeDrawable(context, null)
        if (isInEditMode) {
            drawable.setCount(13)
        }
        // Setting this view as the callback, together with verifyDrawable below, lets the drawable
        // ask this view to redraw.
        drawable.callback = this
    }

    override fun verifyDrawable(who: Drawable): Boolean = super.verifyDrawable(who) || who == drawable

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize keeps the intrinsic size unless the spec is EXACTLY or a smaller AT_MOST;
        // for example, intrinsic 40 under AT_MOST 30 gives 30.
        val w = View.resolveSize(drawable.intrinsicWidth, widthMeasureSpec)
        val h = View.resolveSize(drawable.intrinsicHeight, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        drawable.setBounds(0, 0, width, height)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawable.draw(canvas)
    }
}
