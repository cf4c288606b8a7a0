/*
 * Spaces grid cells so that each horizontal gap between columns equals spacing and the outer edges
 * get none. Rows after the first are pushed down by topOffset. The column is taken as position
 * modulo spanCount, so every item is assumed to fill exactly one span.
 */
package xy.ixbero.android.base.adapter

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

 open class SpacingItemDecoration(private val spacing: Int, private val spanCount: Int) :
        RecyclerView.ItemDecoration() {

    private var atLeftEdge: Boolean = false

    private var topOffset: Int = spacing

    /**
     * Takes effect the next time offsets are computed; it does not request a relayout itself.
     */
    fun setTopOffset(topOffset: Int) {
        this.topOffset = topOffset
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                state: RecyclerView.State) {
        // edgeOffset comes out near spacing*(spanCount-1)/spanCount, the inset each cell gives up
        // so that all cells shrink by about the same amount: width 1000, spacing 30 and spanCount
        // 4 give itemWidth 227 and edgeOffset 23.
        val itemWidth = ((parent.width - spacing.toFloat() * (spanCount - 1)) / spanCount).toInt()
        val edgeOffset = parent.width / spanCount - itemWidth
        val lp = view.layoutParams
        val position = (lp as RecyclerView.LayoutParams).viewLayoutPosition
        if (position < spanCount) {
            outRect.top = 0
        } else {
            outRect.top = topOffset
        }

        // In that example the columns get left/right insets of 0/23, 7/15, 15/7 and 23/0, so every
        // gap sums to 30.
        if (position % spanCount == 0) {
            outRect.left = 0
            outRect.right = edgeOffset
            atLeftEdge = true
        } else if ((position + 1) % spanCount == 0) {
            atLeftEdge = false
            outRect.right = 0
            outRect.left = edgeOffset
        } else {
            if (position % spanCount == 1) {
                atLeftEdge = false
                outRect.left = spacing - edgeOffset
                if ((position + 2) % spanCount == 0) {
                    outRect.right = spacing - edgeOffset
                } else {
                    outRect.right = spacing / 2
                }
            } else {
                if ((position + 2) % spanCount == 0) {
                    atLeftEdge = false
                    outRect.left = spacing / 2
                    outRect.right = spacing - edgeOffset
                } else {
                    atLeftEdge = false
                    outRect.left = spacing / 2
                    outRect.right = spacing / 2
                }
            }
        }

        outRect.bottom = 0
    }
}
