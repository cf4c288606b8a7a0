/*
 * Shows a vertical column of banner images inside the host FrameLayout, docked at the host's right
 * edge near the bottom, which the user can drag within bounds. show() must run first: it builds
 * the container, the translator and the touch plumbing, attaches the container, and after layout
 * records the host bounds and the drag limits before filling the column. setChatItems stores the
 * banners and rebuilds the children only once a container exists, recycling child views through a
 * pool. SwipeInterceptLayout takes over vertical drags and feeds a GestureDetector whose listener
 * moves the panel through rootMover; on release the panel animates back to the right edge.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.support.v4.util.Pools
import android.support.v7.widget.AppCompatImageView
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.LinkedList
import org.jetbrains.anko.dip
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.model2.Banner
import xy.ixbero.vvlive.android.service.AppComponentHolder
import ixbero.vvlive.android.view.ViewTranslator

/**
 * FloatingChatPanel shows a draggable floating column of banner images attached to the host layout.
 */
class FloatingChatPanel(private val activity: Activity, private val host: FrameLayout)
    : View.OnClickListener {

    /**
     * Null until show() creates it; populate, clearItems and hide do nothing while it is null.
     */
    private var container: ViewGroup? = null
    /**
     * Assigned in show() together with container, so code that runs only when container is
     * non-null can use it.
     */
    private lateinit var rootMover: ViewTranslator
    private var chatItems: List<Banner>? = null

    /**
     * Unbounded pool: acquire reuses a released view or builds a new one, and release wipes tag,
     * banner, id and click listener so a reused view carries no stale state.
     */
    private val itemPool = object : Pools.Pool<ChatItemView> {
        private val pool = LinkedList<ChatItemView>()
        override fun acquire(): ChatItemView = pool.poll() ?: ChatItemView(activity)
        override fun release(instance: ChatItemView): Boolean {
            instance.tag = null
            instance.item = null
            instance.id = View.NO_ID
            instance.setOnClickListener(null)
            pool.offer(instance)
            return true
        }
    }

    private val imageLoader = AppComponentHolder.appc.getGlideRequests()

    /**
     * Added to the hash of each banner name to form child view ids, so two banners with the same
     * name get the same id.
     */
    private val itemIdBase = 0x3f100000

    /**
     * Fixed column width in pixels, used for the container width, the docking offset and each
     * item's width.
     */
    private val itemWidth = activity.dip(80)
    /**
     * Drag limits, zero until show's posted block sets them, so a drag before that is clamped to
     * the top-left corner.
     */
    private var maxX = 0
    private var maxY = 0
    /**
     * Host bounds captured after layout; its height drives the bottom placement.
     */
    private val hitRect = Rect()

    /**
     * With no container yet the list is only stored, and show's posted block fills the column
     * later.
     */
    fun setChatItems(items: List<Banner>?) {
        chatItems = items
        container?.let { populate() }
    }

    /**
     * Only pool item views react; the tip appears only when logging is on and the activity is a
     * LifecycleActivity, and a banner without an action does nothing else.
     */
    override fun onClick(v: View?) {
        if (v is ChatItemView) {
            if (Logger.isLogEnabled()) {
                (activity as? LifecycleActivity)?.tip("打开: ${v.item?.name}")
            }
            v.item?.action?.let { action ->
                AppComponentHolder.appc.getPushAction().tryHandle(activity, action)
            }
        }
    }

    /**
     * A null or empty list just clears the column; otherwise all children are rebuilt from the
     * current list.
     */
    private fun populate() {
        val group = container
        var animateEnable = false
        if (group != null) {
            val items = chatItems
            if (items != null && items.isNotEmpty()) {
                // An empty column means this is the first fill, so the panel must be re-placed
                // once the new children have given the group its height.
                if (group.childCount == 0) {
                    animateEnable = true
                }
                clearItems()
                for (item in items) {
                    val child = itemPool.acquire()
                    child.id = itemIdBase + item.name.hashCode()
                    child.item = item
                    applyLayoutParams(child, item)
                    group.addView(child)
                    // release clears the listener, so it is set again on each fill.
                    child.setOnClickListener(this)
                    // Runs after applyLayoutParams because the image request uses those params as
                    // its target size.
                    loadItemImage(child, item)
                }

                if (animateEnable) {
                    // Posted so the group has been laid out with its children. Example: host
                    // height 1920, dip(96) = 288 and group height 600 give a translation of 1032,
                    // which also becomes the new maxY.
                    AppComponentHolder.appc.getMainHandler().post {
                        val rootY = hitRect.height() - activity.dip(96) - group.height
                        rootMover.translationY2 = rootY
                        maxY = rootMover.translationY2
                    }
                }
            } else {
                clearItems()
            }
        }
    }

    private fun clearItems() {
        container?.let { viewGroup ->
            for (idx in 0 until viewGroup.childCount) {
                (viewGroup.getChildAt(idx) as? ChatItemView)?.let {
                    itemPool.release(it)
                }
            }
            viewGroup.removeAllViews()
        }
    }

    private fun applyLayoutParams(view: View, item: Banner): LinearLayout.LayoutParams {
        // Keeps the banner's aspect ratio at the fixed width: itemWidth 240 px and a 160×240
        // banner give 240 / 160 × 240 = 360 px.
        val height = Math.round(itemWidth.toFloat() / item.width * item.height)
        // A recycled view keeps its LinearLayout params, which are updated in place instead of
        // allocated.
        val lp = (view.layoutParams as? LinearLayout.LayoutParams)
                ?: LinearLayout.LayoutParams(itemWidth, height)
        lp.width = itemWidth
        lp.height = height
        view.layoutParams = lp
        return lp
    }

    private fun loadItemImage(v: ImageView, item: Banner) {
        val lp = v.layoutParams
        // The override makes Glide decode the image at the slot's pixel size.
        imageLoader.load(item.imageUrl).override(lp.width, lp.height).into(v)
    }

    private inner class PanelGestureListener : GestureDetector.OnGestureListener, TouchReleaseListener {

        private var scrolled = false
        /**
         * Panel translation at the previous drag step, updated on every scroll so moves
         * accumulate.
         */
        private val origin = Point()

        private var x = 0
        private var y = 0

        override fun onShowPress(e: MotionEvent?) {
        }

        /**
         * Stops a running snap-back so it does not fight the new drag. It then snapshots the
         * current translation and resets the scroll distances.
         */
        override fun onDown(e: MotionEvent?): Boolean {
            // Skipped until show() has built the container.
            container?.let {
                it.animate().cancel()
                origin.x = rootMover.translationX2
                origin.y = rootMover.translationY2
                x = 0
                y = 0
            }
            return false
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            return false
        }

        /**
         * GestureDetector passes the distance since the previous onScroll as the previous point
         * minus the current one, so it is subtracted from origin. Each axis is clamped to 0..max:
         * origin.y 1000 with distanceY −50 gives 1050, clamped to maxY 1032.
         */
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            scrolled = true

            val ad = container
            if (ad != null) {
                x = distanceX.toInt()
                y = distanceY.toInt()

                var dx = origin.x - x
                dx = if (dx > maxX) {
                    maxX
                } else if (dx < 0) {
                    0
                } else {
                    dx
                }
                var dy = origin.y - y
                dy = if (dy > maxY) {
                    maxY
                } else if (dy < 0) {
                    0
                } else {
                    dy
                }
                origin.x = dx
                origin.y = dy
                rootMover.translationX2 = dx
                rootMover.translationY2 = dy
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("gesture ${dx} :: $dy , $distanceX -- $distanceY")
                }
            }

            // Reports the scroll as consumed.
            return true
        }

        override fun onLongPress(e: MotionEvent?) {
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            return false
        }

        /**
         * Only the horizontal position snaps back to the docked edge; the vertical position stays
         * where the drag left it. The animation runs on the container itself, and onDown cancels
         * it.
         */
        override fun onTouchRelease(e: MotionEvent?) {
            if (rootMover.translationX2 != maxX) {
                val pan = container
                if (pan != null) {
                    pan.animate()
                            .translationX(maxX.toFloat())
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .start()
                }
            }
        }
    }

    fun show() {
        // The container is built once and reused; one listener serves as both gesture listener and
        // release listener.
        val ad = container ?: run {
            val listener = PanelGestureListener()
            val gestureDetector = GestureDetector(activity, listener)
            val viewGroup = SwipeInterceptLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setGestureDetector(gestureDetector)
                setTouchReleaseListener(listener)
            }
            container = viewGroup
            rootMover = ViewTranslator.DefaultViewTranslator(viewGroup)
            viewGroup
        }

        // Re-attaches only when detached, so a repeated show() while the panel is visible changes
        // nothing; after hide() the position is recomputed.
        if (ad.parent == null) {
            val lp = FrameLayout.LayoutParams(itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT).also {
                // Top-left gravity makes translations measured from the host's top-left corner.
                it.gravity = Gravity.TOP or Gravity.LEFT
            }
            host.addView(ad, lp)
            // Posted so the host and container have real sizes before bounds are read.
            host.post {
                host.getHitRect(hitRect)

                // Dock at the right edge of the host.
                rootMover.translationX2 = hitRect.width() - itemWidth
                // Place near the bottom of the host.
                rootMover.translationY2 = hitRect.height() - activity.dip(96) - ad.height

                // The docked spot is also the drag limit, so the panel moves between (0, 0) and
                // this position.
                maxX = rootMover.translationX2
                maxY = rootMover.translationY2

                // The container is still empty here, so populate also re-places the panel after
                // the items lay out.
                populate()
            }
        }
    }

    /**
     * Detaches the container but keeps it, its children and the pool, so show() can re-attach it.
     */
    fun hide() {
        container?.let { viewGroup ->
            (viewGroup.parent as? ViewGroup)?.let { it.removeView(viewGroup) }
        }
    }

    private class ChatItemView(context: Context) : AppCompatImageView(context) {
        var item: Banner? = null
    }

    /**
     * GestureDetector's listener has no callback for the end of a drag, so this reports up and
     * cancel events.
     */
    private interface TouchReleaseListener {
        fun onTouchRelease(e: MotionEvent?)
    }

    /**
     * Intercepts vertical drags past the touch slop so the gesture detector can move the panel.
     */
    private class SwipeInterceptLayout(context: Context) : LinearLayout(context) {

        private val downPoint = PointF()
        private var dragging = false
        /**
         * Stored squared so it can be compared with a squared distance without a square root.
         */
        private var touchSlopSquared: Int = 0
        private var gestureDetector: GestureDetector? = null
        private var releaseListener: TouchReleaseListener? = null

        init {
            ViewConfiguration.get(context).scaledTouchSlop
                    .let {
                        touchSlopSquared = it * it
                    }
        }

        fun setGestureDetector(detector: GestureDetector) {
            gestureDetector = detector
        }

        fun setTouchReleaseListener(listener: TouchReleaseListener) {
            releaseListener = listener
        }

        /**
         * DOWN is fed to the detector so it has a start point for later scrolls. Only vertical
         * travel is checked: with a 24 px slop, a 25 px vertical move gives 625 > 576 and steals
         * the gesture from the children, after which events go to onTouchEvent. Horizontal-only
         * moves are never intercepted here.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
            ev ?: return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downPoint.x = ev.x
                    downPoint.y = ev.y

                    gestureDetector?.onTouchEvent(ev)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragging) {
                        return true
                    }

                    val dddy = ((ev.y - downPoint.y).toInt()).let { it * it }
                    if (dddy > touchSlopSquared) {
                        if (!dragging) {
                            dragging = true
                        }
                        return true
                    }
                }
                // Reached when a child kept the gesture, such as a tap on a banner; the release
                // callback still fires so the snap-back runs.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    gestureDetector?.onTouchEvent(ev)
                    releaseListener?.onTouchRelease(ev)
                    if (dragging) {
                        dragging = false
                        return true
                    }
                }
            }
            return super.onInterceptTouchEvent(ev)
        }

        /**
         * Receives the events after interception, or directly when no child took the DOWN; moves
         * reach onScroll through the detector.
         */
        override fun onTouchEvent(event: MotionEvent?): Boolean {
            return if (gestureDetector != null) {
                val handled = gestureDetector!!.onTouchEvent(event)
                when (event?.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        releaseListener?.onTouchRelease(event)
                        if (dragging) {
                            dragging = false
                            return true
                        }
                    }
                }
                handled
            } else {
                super.onTouchEvent(event)
            }
        }

    }
}
