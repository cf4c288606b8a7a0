/*
 * Snaps a RecyclerView fling to groups of spanCount items instead of single items.
 * findTargetSnapPosition uses the child with the smallest decorated start as its reference and
 * reads the fling direction from the velocity. computeSnapPosition then picks a position relative
 * to that child's group. attachToRecyclerView must run first, because it sets the layoutManager
 * that the lazy helpers read.
 */
package xy.ixbero.vvlive.android.view.chat

import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SnapHelper
import android.view.View

class GroupSnapHelper(private val spanCount: Int = 8) : SnapHelper() {

    private var recyclerView: RecyclerView? = null
    lateinit var layoutManager: RecyclerView.LayoutManager

    /**
     * Stores the view and its layout manager before super attaches, so the callbacks and helpers
     * find them set. A null recyclerView throws on the !!.
     */
    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        this.recyclerView = recyclerView
        layoutManager = this.recyclerView!!.layoutManager
        super.attachToRecyclerView(recyclerView)
    }


    protected override fun createSnapScroller(layoutManager: RecyclerView.LayoutManager?): LinearSmoothScroller? {
        return LinearSmoothScroller(recyclerView?.context)
    }


    /**
     * Always reports zero distance, so nothing nudges the list into alignment after it settles.
     */
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        return intArrayOf(0, 0)
    }


    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        return when {
            layoutManager.canScrollHorizontally() -> horizontalHelper.let { findClosestView(layoutManager, it) }

            layoutManager.canScrollVertically() -> verticalHelper.let { findClosestView(layoutManager, it) }
            else -> null
        }
    }


    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager?, velocityX: Int,
                                        velocityY: Int): Int {

        // Returning NO_POSITION makes the snap step back, so the fling runs with the default
        // handling.
        if (layoutManager !is RecyclerView.SmoothScroller.ScrollVectorProvider)
            return RecyclerView.NO_POSITION


        val itemCount = layoutManager.itemCount
        if (itemCount == 0) return RecyclerView.NO_POSITION

        // 这里是找到基准定位位置

        return findSnapView(layoutManager)?.let {
            val currentPosition = layoutManager.getPosition(it)

            if (currentPosition == RecyclerView.NO_POSITION)
                RecyclerView.NO_POSITION
            else {

                // The vector toward the last item marks the forward sign. A velocity with the same
                // sign (product > 0) is a fling toward later items.
                val vectorProvider = layoutManager.computeScrollVectorForPosition(itemCount - 1)
                vectorProvider?.let {
                    val horizontalForward =
                            if (layoutManager.canScrollHorizontally()) velocityX * it.x > 0
                            else false
                    // vertical scrolling takes precedence over horizontal
                    val forwardDirection =
                            if (layoutManager.canScrollVertically()) velocityY * it.y > 0
                            else horizontalForward

                    computeSnapPosition(forwardDirection, currentPosition, itemCount)
                }


            }


        } ?: RecyclerView.NO_POSITION

    }


    private fun computeSnapPosition(forwardDirection: Boolean, currentPosition: Int, itemCount: Int): Int {


        // Forward gives the last position of the next group: with spanCount 8, currentPosition 5
        // gives (0 + 2) * 8 - 1 = 15. Backward gives the current group's start plus one: position
        // 13 gives 1 * 8 + 1 = 9.
        val expect =
                if (forwardDirection)

                    (currentPosition / spanCount + 2) * spanCount - 1
                else

                    currentPosition / spanCount * spanCount + 1


        if (expect < 0) return RecyclerView.NO_POSITION

        // A target past the last item yields NO_POSITION rather than clamping to the end.
        if (itemCount - 1 < expect) return RecyclerView.NO_POSITION

        return expect


    }


    /**
     * Built once, on first use, from the layoutManager held at that time.
     */
    private val verticalHelper: OrientationHelper by lazy {
        OrientationHelper.createVerticalHelper(layoutManager)
    }
    private val horizontalHelper: OrientationHelper by lazy {
        OrientationHelper.createHorizontalHelper(layoutManager)
    }


    private fun findClosestView(layoutManager: RecyclerView.LayoutManager,
                                helper: OrientationHelper): View? {

        val childCount = layoutManager.childCount

        var closestChild: View? = null
        var absClosest = Integer.MAX_VALUE

        for (i in 0..childCount - 1) {
            val child = layoutManager.getChildAt(i)

            val childStart = helper.getDecoratedStart(child)

            // The strict < keeps the earlier child on ties. A child partly scrolled past the start
            // has a negative start and wins. With no children the result is null.
            if (childStart < absClosest) {

                absClosest = childStart
                closestChild = child
            }
        }

        return closestChild

    }


}
