/*
 * A frame layout that measures its other visible children first and gives its IndentTextView child
 * an indent equal to the widest of them, so the text's first line starts after them. The text
 * child is measured last, once its indent and padding are set. In layout, each non-text child is
 * re-centered vertically on the text's first line. When no other child takes up width,
 * indentGonePadding is used as the text's left padding instead of an indent.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import org.jetbrains.anko.leftPadding

class IndentGoneLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    var indentGonePadding = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }

        // If several visible IndentTextView children exist, the last one found is the one that
        // gets the indent.
        var indentChild: IndentTextView? = null
        var indentSize = 0
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            if (child is IndentTextView) {
                indentChild = child
                continue
            }
            // The indent is measured width plus right margin; for example, a 40px icon with an 8px
            // right margin gives indentSize 48.
            if (child.measuredWidth + (child.layoutParams as FrameLayout.LayoutParams).rightMargin > indentSize) {
                indentSize = child.measuredWidth + (child.layoutParams as FrameLayout.LayoutParams).rightMargin
            }
        }

        if (indentChild != null) {
            indentChild.indentSize = indentSize

            // Padding is only touched when indentGonePadding is positive: it is cleared while an
            // indent exists and set when the indent is 0.
            if (indentGonePadding > 0) {
                if (indentSize > 0) {
                    indentChild.leftPadding = 0
                } else {
                    indentChild.leftPadding = indentGonePadding
                }
            }

            // The text child is measured again after the indent and padding change, so they count
            // toward its measured size.
            measureChildWithMargins(indentChild, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }

        // The size is the largest child plus its margins and this layout's own padding, resolved
        // against the measure specs.
        var width = 0
        var height = 0
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue

            val lp = child.layoutParams as FrameLayout.LayoutParams
            width = Math.max(width, child.measuredWidth + lp.leftMargin + lp.rightMargin)
            height = Math.max(height, child.measuredHeight + lp.topMargin + lp.bottomMargin)
        }

        width += paddingLeft + paddingRight
        height += paddingTop + paddingBottom
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        var child: IndentTextView? = null
        var centerYOffset = 0
        for (i in 0..childCount - 1) {
            val tmp = getChildAt(i)
            if (tmp.visibility == View.GONE) continue

            if (tmp is IndentTextView) {
                child = tmp
                // The first line's height, or 0 while the text has no layout yet, in which case no
                // child is moved.
                centerYOffset = child.layout?.let {
                    it.getLineBottom(0) - it.getLineTop(0)
                } ?: 0
            }
        }

        if (centerYOffset > 0) {
            for (i in 0..childCount - 1) {
                val c = getChildAt(i)
                if (c is IndentTextView) continue

                if (child != null) {
                    // For example, text top 10, paddingTop 4, a 20px first line and a 12px child
                    // give top 10 + 4 + 10 - 6 = 18, centering the child on that line.
                    val top = child.top + child.paddingTop + centerYOffset / 2 - c.height / 2
                    c.layout(c.left, top, c.right, top + c.height)
                } else {
                    val top = 0
                    c.layout(c.left, top, c.right, top + c.height)
                }
            }
        }
    }
}
