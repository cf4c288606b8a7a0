/*
 * Calls onLoadMore when a RecyclerView using a LinearLayoutManager has items on screen and comes
 * to rest within the last three items; scrolling itself is ignored, and subclasses supply the
 * loading.
 */
package xy.ixbero.vvlive.android.ui

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * recycler view的滚动事件监听
 */
abstract class LoadMoreScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {}

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager && recyclerView.childCount != 0) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val firstPos = layoutManager.findFirstVisibleItemPosition()
                val lastPos = layoutManager.findLastVisibleItemPosition()
                // Skips when the list shows its top but not its last item, or when it starts at
                // the top with three items or fewer; with 5 items all visible (first 0, last 4) it
                // still loads, since 4 >= 5 - 3.
                if ((firstPos == 0 && lastPos != layoutManager.itemCount - 1)
                        || (firstPos == 0 && layoutManager.itemCount <= 3)
                        ) {
                    return
                }
                if (lastPos >= layoutManager.itemCount - 3) {
                    onLoadMore(recyclerView)
                }
            }
        }
    }

    abstract fun onLoadMore(recyclerView: RecyclerView)
}
