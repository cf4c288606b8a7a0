/*
 * Turns a RecyclerView into a horizontal carousel that snaps one item per page and moves to the
 * next page every five seconds, wrapping from the last item back to the first. GalleryAdapter
 * leaves creating and binding view holders to the GalleryCallback. ScrollListener reports the
 * settled page and re-arms ScrollRunnable whenever scrolling goes idle. It cancels the timer while
 * the user drags or while the view is detached. The timer does not repeat by itself: each smooth
 * scroll it triggers ends in an idle state, and that idle state posts the next tick. Set callback
 * before initAdapter, because view types and holders are resolved from it.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.PagerSnapHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.util.Logger

class AutoScrollGallery<T>(private val recyclerView: RecyclerView) {
    /**
     * Holds an empty View, so onCreateViewHolder still returns a holder when there is no callback
     * or the callback returns null.
     */
    private class PlaceholderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface GalleryCallback {
        fun bindViewHolder(holder: RecyclerView.ViewHolder, position: Int, item: Any)
        fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder?
        fun onPageSelected(position: Int)
    }

    /**
     * 滚动的适配器, 只处理了ViewType和数据的绑定, view holder的创建需要回调来处理
     */
    private inner class GalleryAdapter(
            context: Context,
            list: List<T>) : BaseRecyclerAdapter<T, RecyclerView.ViewHolder>(context, list) {
        /**
         * Type 1 when a callback is set, otherwise 0; the value is passed on to createViewHolder.
         */
        override fun getItemViewType(position: Int): Int {
            return if (callback !== null) 1 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Copied to a local val so it can be smart-cast; a mutable property cannot be.
            val callback = callback

            if (callback !== null) {
                val viewHolder = callback.createViewHolder(inflater, parent, viewType)
                if (viewHolder !== null) {
                    return viewHolder
                }
            }
            return PlaceholderViewHolder(View(parent.context))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // When getItem yields null, binding is skipped and the holder keeps its previous
            // content.
            val item = this.getItem(position)
            if (item !== null) {
                callback?.bindViewHolder(holder, position, item)
            }
        }
    }

    /**
     * gallery的滚动监听, 并且在生命周期中处理自动scroll的开关
     */
    private inner class ScrollListener : RecyclerView.OnScrollListener(), View.OnAttachStateChangeListener {
        /**
         * Settling into idle reports the page and schedules the next auto-scroll. Dragging or
         * settling cancels the pending one so it never competes with the user.
         */
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val position = currentPosition
                callback?.onPageSelected(position)
                scrollRunnable.start()
            } else {
                scrollRunnable.stop()
            }
        }

        /**
         * Drops the pending tick so nothing scrolls a view that is off screen.
         */
        override fun onViewDetachedFromWindow(v: View?) {
            scrollRunnable.stop()
        }

        override fun onViewAttachedToWindow(v: View?) {
            scrollRunnable.start()
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the gallery.
     */
    private val handler: Handler = Handler()
    private val scrollRunnable: ScrollRunnable = ScrollRunnable()
    /**
     * 自动滚动的间隔
     */
    private val scrollDelayMs: Long = 5000
    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    var callback: GalleryCallback? = null

    /**
     * 延时滚动到下一页的任务
     */
    private inner class ScrollRunnable : Runnable {
        /**
         * Removing first keeps at most one tick pending, however often start is called.
         */
        fun start() {
            handler.removeCallbacks(this)
            handler.postDelayed(this, scrollDelayMs)
        }

        fun stop() {
            handler.removeCallbacks(this)
        }

        /**
         * Does not re-post itself; see onScrollStateChanged.
         */
        override fun run() {
            scrollToNext()
        }
    }

    /**
     * 滚动的条目页, 采用最简单的线性横向滚动
     */
    init {
        val linearLayoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.setLayoutManager(linearLayoutManager)

        // 块状滚动
        val mSnapHelper = PagerSnapHelper()
        // Snaps each fling or smooth scroll to a single item.
        mSnapHelper.attachToRecyclerView(recyclerView)

        val scrollListener = ScrollListener()
        // 覆盖滚动
        recyclerView.addOnScrollListener(scrollListener)
        // 进入与脱离过程
        recyclerView.addOnAttachStateChangeListener(scrollListener)
    }

    fun setAdapter(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?) {
        // Skips re-setting the same adapter, which would make the RecyclerView rebind.
        if (this.adapter != adapter) {
            this.adapter = adapter
            recyclerView.setAdapter(this.adapter)
        }
    }

    /**
     * 初始化适配器
     */
    fun initAdapter(context: Context, list: List<T>) {
        // 如果已经有了, 就不重新初始化了
        if (adapter === null) {
            setAdapter(GalleryAdapter(context, list))
        }
    }

    /**
     * Assumes the LinearLayoutManager set in init; yields RecyclerView.NO_POSITION (-1) when
     * nothing is visible.
     */
    val currentPosition: Int
        get() = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    /**
     * 下一个
     */
    fun scrollToNext() {
        val nextIndex = currentPosition + 1
        val count = adapter?.itemCount ?: 0
        // With 5 items showing index 4, nextIndex 5 is not below 5, so it wraps to 0; from -1 it
        // becomes 0.
        var scrollTo = if (nextIndex < count) nextIndex else 0

        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("gallery to next $scrollTo")
        }

        // With an empty adapter, count is 0 and no scroll happens, so the auto-scroll chain stops
        // until the next attach or idle event.
        if (scrollTo >= 0 && scrollTo < count) {
            recyclerView.smoothScrollToPosition(scrollTo)
        }
    }
}
