/*
 * Lays out children like a LinearLayoutCompat, vertical by default, and then centres the whole
 * group along the orientation. After the first normal layout it measures the free space past the
 * last visible child, stores half of it in CenterBoxState as top or left padding, and posts a
 * requestLayout. The next pass applies that padding before laying out the children. When the child
 * count changes, the added padding is cleared and the state is reset so the centring is computed
 * again.
 */
package ixbero.vvlive.android.view

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.appcompat.R
import android.support.v7.widget.LinearLayoutCompat
import android.support.v7.widget.TintTypedArray
import android.util.AttributeSet
import android.view.View

/**
 * CenterBox布局
 *
 */
@SuppressLint("RestrictedApi")
class CenterBoxLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    private var centerEnabled: Boolean = false
    private val centerState: CenterBoxState

    init {

        TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.LinearLayoutCompat,
                defStyleAttr, 0).apply {
            //默认使用垂直方向
            if (getInt(R.styleable.LinearLayoutCompat_android_orientation, -1) < 0)
                // getInt returns −1 when the orientation attribute is absent, and only then is
                // vertical forced.
                orientation = LinearLayoutCompat.VERTICAL
        }.recycle()

        this.centerEnabled = true
        this.centerState = CenterBoxState()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        //回收状态
        if (centerState.childCount != childCount) {
            if (centerState.centered) {
                if (orientation == LinearLayoutCompat.VERTICAL) {
                    // Clears the padding added by the previous centring before recomputing, so
                    // stale offsets do not pile up.
                    setPadding(paddingLeft, 0, paddingRight, paddingBottom)
                } else {
                    setPadding(0, paddingTop, paddingRight, paddingBottom)
                }
            }
            centerState.reset()
        }

        //设置计算好的居中padding
        if (centerEnabled && centerState.centered) {
            // Padding is applied before super.onLayout, so the children are positioned with it in
            // this pass.
            if (orientation == LinearLayoutCompat.VERTICAL && paddingTop != centerState.paddingTop) {
                setPadding(paddingLeft, centerState.paddingTop, paddingRight, paddingBottom)
            } else if (orientation == LinearLayoutCompat.HORIZONTAL && paddingLeft != centerState.paddingLeft) {
                setPadding(centerState.paddingLeft, paddingTop, paddingRight, paddingBottom)
            }
        }

        super.onLayout(changed, l, t, r, b)

        //居中处理
        if (centerEnabled && !centerState.centered) {
            var i = 1
            var child: View?
            if (childCount > 0) {
                // Walks backward from the last child, skipping GONE ones. Once the index falls
                // below zero, getChildAt returns null and the loop stops, which is the case when
                // every child is GONE.
                do {
                    child = getChildAt(childCount - i)
                    i++
                    if (child == null) {
                        break
                    }
                } while (child!!.visibility == View.GONE)

                if (child != null) {
                    val paddingDiff: Int
                    if (orientation == LinearLayoutCompat.VERTICAL) {
                        // Free space after the last visible child. With height 500 and
                        // child.bottom 300, the diff is 200, so paddingTop becomes 100.
                        paddingDiff = height - child.bottom
                    } else {
                        paddingDiff = width - child.right
                    }

                    //把多余的padding均分在两端
                    if (paddingDiff > 0) {
                        if (orientation == LinearLayoutCompat.VERTICAL) {
                            centerState.paddingTop = Math.round(paddingDiff / 2.0f)
                        } else {
                            centerState.paddingLeft = Math.round(paddingDiff / 2.0f)
                        }

                        // Posted rather than called directly, so the new padding takes effect in a
                        // later layout pass instead of during this one.
                        post(Runnable {
                            requestLayout()
                        })
                    }
                }
            }

            // Marked centred even when there was no spare space, so no recalculation happens until
            // the child count changes.
            centerState.centered = true
            centerState.childCount = childCount
        }
    }

    /**
     * 状态记录
     *
     */
    internal class CenterBoxState {

        var paddingTop: Int = 0
        var paddingLeft: Int = 0

        //是否已经居中
        var centered: Boolean = false

        //孩子节点数量
        var childCount: Int = 0

        fun reset() {
            paddingTop = 0
            paddingLeft = 0

            centered = false
        }
    }
}
