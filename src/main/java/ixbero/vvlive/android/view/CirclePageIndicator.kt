/*
 * Measures itself to fit one row of dots exactly and draws them centred, using fillPaint for the
 * dot at the current index and strokePaint for all others. Changing the count re-measures and
 * redraws, while changing the current index only redraws. As a page change listener it keeps
 * current in step with the attached pager's selected page.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/**
 * One dot per page, the current one filled. The pages come from `itemCount` and `setCurrentItem`,
 * or from a ViewPager given to `setViewPager`, whose adapter count and page changes it follows.
 */
class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {

    private val density = context.resources.displayMetrics.density
    private val radius = 3 * density
    private val gap = 8 * density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99FFFFFF.toInt(); style = Paint.Style.FILL }
    private var viewPager: ViewPager? = null
    private var current = 0

    /**
     * Setting it also asks for a new layout, because the measured width depends on the count.
     */
    var itemCount: Int = 0
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    fun setCurrentItem(item: Int) {
        current = item
        invalidate()
    }

    /**
     * Any earlier pager loses this listener first, so only one pager drives the indicator, and the
     * count is read once, here.
     */
    fun setViewPager(pager: ViewPager) {
        viewPager?.removeOnPageChangeListener(this)
        viewPager = pager
        pager.addOnPageChangeListener(this)
        itemCount = pager.adapter?.count ?: 0
        setCurrentItem(pager.currentItem)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        setCurrentItem(position)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With density 2, the radius is 6 px and the gap 16 px, so four dots need 4*12 + 3*16 = 96
        // px plus padding; max keeps the gap total at 0 when there are no dots.
        val w = paddingLeft + paddingRight + (itemCount * 2 * radius + Math.max(0, itemCount - 1) * gap).toInt()
        val h = paddingTop + paddingBottom + (2 * radius).toInt()
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (itemCount <= 0) return
        val total = itemCount * 2 * radius + (itemCount - 1) * gap
        // The row is centred in the full view width: for width 200 and total 96, the first centre
        // is at 52 + 6 = 58, and each next one is 28 px further.
        var cx = (width - total) / 2 + radius
        val cy = height / 2f
        for (i in 0 until itemCount) {
            canvas.drawCircle(cx, cy, radius, if (i == current) fillPaint else strokePaint)
            cx += 2 * radius + gap
        }
    }
}
