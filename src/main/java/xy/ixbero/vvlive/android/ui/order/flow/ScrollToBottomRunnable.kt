package xy.ixbero.vvlive.android.ui.order.flow

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Scrolls a RecyclerView to its last item, and is posted so it runs after layout. Five items
 * scroll to position 4; with no adapter or no items, nothing happens.
 */
class ScrollToBottomRunnable(private val view: View) : Runnable {
    override fun run() {
        val list = view as RecyclerView
        val adapter = list.adapter
        val itemCount = adapter?.itemCount ?: 0
        if (itemCount > 0) {
            list.smoothScrollToPosition(itemCount - 1)
        }
    }
}
