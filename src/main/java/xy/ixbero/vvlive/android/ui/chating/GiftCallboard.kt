/*
 * Plays gift announcements one at a time as a horizontal marquee inside a strip added to host.
 * enqueueGift appends to a FIFO queue. While no gift is current, showNextGift polls one, attaches
 * a ViewFlipper holding two alternating AnnouncementLayouts, and lets displayGift fill the next
 * layout and start its scroll. When a scroll ends, the marquee listener clears currentGift, which
 * polls the next gift. An empty queue schedules removal of the strip on the main handler. paused
 * starts true, so until resume is called each polled gift is skipped and discarded.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Scroller
import android.widget.TextView
import android.widget.ViewFlipper
import java.util.ArrayDeque
import kotlin.math.roundToInt
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.enums.MotionInfo
import xy.ixbero.vvlive.android.gift.model.GiftManager
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.util.SpanBuilder

class GiftCallboard(val activity: Activity, private val host: FrameLayout) {

    /**
     * 公告模板布局
     */
    private class AnnouncementHolder(val announcementLayout: AnnouncementLayout) {
        // 用户信息
        val userInfoView: TextView = announcementLayout.findViewById(R.id.user_information)

        // 礼物预览
        val giftPreview: ImageView = announcementLayout.findViewById(R.id.gift_preview)

        // 礼物描述
        @SuppressLint("WrongViewCast")
        val giftView: TextView = announcementLayout.findViewById(R.id.gift)
    }

    // 公告滚动布局
    class CallboardFlipper(context: Context) : ViewFlipper(context) {
        init {
            // 动画
            setInAnimation(context, R.anim.anim_right_int)
            setOutAnimation(context, R.anim.anim_left_out)
        }
    }

    // 公告移除器
    private class CallboardRemover(private val callboard: CallboardFlipper) : Runnable {
        override fun run() {
            // Drops views still running the flipper's out-animation before the strip leaves its
            // parent. Any exception from the removal is swallowed.
            callboard.clearDisappearingChildren()

            try {
                val parent = callboard.parent

                if (parent != null) {
                    if (parent is ViewGroup) {
                        parent.removeView(callboard)
                    }

                }
            } catch (e: Exception) {

            }
        }
    }

    // 公告滚动布局
    class AnnouncementLayout(context: Context) : LinearLayout(context) {

        /**
         * 滚动开始和结束的监听
         */
        interface MarqueeListener {
            fun onMarqueeStart(layout: AnnouncementLayout?)

            fun onMarqueeEnd(layout: AnnouncementLayout?)
        }

        /**
         * 判断是否开始滚动
         */
        var marqueePlaying = false
            /**
             * Set true by beginScroll and false by computeScroll once the scroller finishes. That
             * change fires onMarqueeEnd once per scroll.
             */
            private set

        // 滚动器
        private val scroller = Scroller(context, LinearInterpolator())

        // 计算布局中所有子布局的边界
        var allChildBound = Rect()

        /**
         * 滚动监听
         */
        var marqueeListener: MarqueeListener? = null

        // 滚动速度
        private val scrollSpeed = (240 * resources.displayMetrics.density) / 3200.0f

        /**
         * 滚动间隔
         */
        private val marqueeGap = UiConfig.deviceWidth

        /**
         * 布局无限宽度
         */
        val infinityWidth = 0x1000_0000


        /**
         * 总共有二个方向：水平和竖直，默认为线性布局的水平。
         * 垂直方向需要使用 [orientation] 进行切换排列
         */
        init {
            orientation = HORIZONTAL
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            super.onLayout(changed, l, t, r, b)
            // Bounds start at the layout's own left with a right of 0, then widen to cover every
            // child, so width() is the children's horizontal span. With l = 0 and one child from 0
            // to 1500, width() is 1500.
            allChildBound.set(l, t, 0, b)

            val lastIndex = childCount - 1

            for (i in 0..lastIndex) {
                val child = getChildAt(i)

                if (child.left < allChildBound.left) {
                    allChildBound.left = child.left
                }

                if (child.right > allChildBound.right) {
                    allChildBound.right = child.right
                }
            }
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("callboard layout: $allChildBound")
            }
        }

        /**
         * 测量子View的尺寸，高度不变，宽度需要进行放大
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            /**
             * 宽度使用很大的宽度 [infinityWidth]
             * 测量模式使用 AT_MOST
             */
            val mWidth = View.MeasureSpec.makeMeasureSpec(infinityWidth, View.MeasureSpec.AT_MOST)
            // With AT_MOST and infinityWidth, children measure their full text width instead of
            // being limited to the parent's width, which gives the marquee overflow to scroll into
            // view.
            super.onMeasure(mWidth, heightMeasureSpec)
        }

        // 滚动实现监听
        override fun computeScroll() {
            if (scroller.computeScrollOffset()) {
                scrollX = scroller.currX
                // Invalidating each frame keeps computeScroll running until the scroller reports
                // it is done.
                invalidate()
            } else {
                val stopped = marqueePlaying
                marqueePlaying = false

                // Only the change from playing to stopped notifies, so draws after the scroll do
                // not repeat onMarqueeEnd.
                if (stopped) {
                    marqueeListener?.onMarqueeEnd(this)
                }
            }
        }

        /**
         * 第一次滚动的时候，必须先让画面滚动到开头的位置
         */
        fun startMarquee(delay: Long) {
            // marqueeGap is the device width, so this negative offset shifts the content right by
            // a full screen and the layout looks empty while the delay runs.
            scrollX = -marqueeGap
            postDelayed(marqueeRunnable, delay)
        }

        fun stopMarquee() {
            removeCallbacks(marqueeRunnable)
            // Force-finishing means the next computeScroll sees the scroll stopped and calls
            // onMarqueeEnd if a listener is still set. stopCurrentMarquee clears the listener for
            // that reason.
            scroller.forceFinished(true)
        }

        /**
         * 从 x = -marqueeGap 开始，水平滚动 allChildBound 的宽度加上 marqueeGap 的距离
         */
        fun beginScroll() {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("callboard: $allChildBound")
            }

            scrollX = 0
            scroller.forceFinished(true)
            // scrollSpeed is 240 * density / 3200 px per ms. At density 2 that is 0.15, so a 1500
            // px span takes 10000 ms. The scroll runs from x = -marqueeGap to x = width(), but the
            // duration counts only width(), so the extra gap is covered in the same time.
            scroller.startScroll(-marqueeGap, 0,
                    allChildBound.width() + marqueeGap,
                    0, (allChildBound.width() / scrollSpeed).roundToInt())

            marqueePlaying = true
            marqueeListener?.onMarqueeStart(this)
            invalidate()
        }

        // 延迟开始滚动
        private val marqueeRunnable = object : Runnable {
            override fun run() {
                // Removes any other pending post of this runnable, so repeated startMarquee calls
                // start a single scroll.
                removeCallbacks(this)
                beginScroll()
            }

        }

    }

    /**
     * A non-null value stops showNextGift from polling, and null lets the next queued gift in.
     */
    private var currentGift: MotionInfo? = null

    // 礼物队列
    private val pendingGifts = ArrayDeque<MotionInfo>()

    private var callboard: CallboardFlipper? = null

    // 为 true 时才显示公告
    private var paused = true

    // 存放二个公告布局
    private val holders: SparseArray<AnnouncementHolder> = SparseArray(2)

    // 动画时间
    private val interval by lazy {
        activity.resources.getInteger(R.integer.anim_duration)
    }

    // 滚动结束后移除监听并显示下一个礼物
    private val marqueeListener = object : AnnouncementLayout.MarqueeListener {
        override fun onMarqueeStart(layout: AnnouncementLayout?) {
        }

        override fun onMarqueeEnd(layout: AnnouncementLayout?) {
            // Unhooking first means a later end event from this layout cannot clear whatever gift
            // is current by then.
            layout?.marqueeListener = null
            currentGift?.let { clearCurrentGift(it) }
        }
    }

    /**
     * 公告顶部的距离
     */
    private var topMargin: Int = 0

    /**
     * 把礼物加入队列并尝试显示
     */
    fun enqueueGift(gift: MotionInfo) {
        pendingGifts.add(gift)
        // If a gift is already current, the new one only waits in the queue. Otherwise it is
        // polled at once.
        showNextGift()
    }

    fun pollNextGift(): MotionInfo? {
        return try {
            // pop takes from the head, so gifts play in arrival order. On an empty deque it
            // throws, and the catch turns that into null.
            pendingGifts.pop()
        } catch (e: Exception) {
            null
        }
    }

    fun hasCurrentGift() = getCurrentGift() != null

    fun getCurrentGift() = currentGift

    // 设置公告的顶部位置
    fun setTopMargin(margin: Int) {
        // Read only when attachCallboard adds the strip to host, so a change applies from the next
        // attach.
        this.topMargin = margin
    }

    fun pause() {
        // A marquee already running keeps going. Only later displayGift calls skip their gift.
        paused = true
    }

    fun resume() {
        paused = false

        // A gift shown before resume is cut off and the queue moves on. With no current gift,
        // nothing is polled until the next enqueue.
        if (hasCurrentGift()) {
            stopCurrentMarquee()
        }
    }

    /**
     * 阻断当前动画，然后显示下一个礼物
     */
    fun stopCurrentMarquee() {
        if (hasCurrentGift()) {
            callboard?.let { callboard ->
                val holder = holders[callboard.currentView.id]

                if (holder != null) {
                    holder.announcementLayout.stopMarquee()
                    // Clearing the listener before clearCurrentGift keeps the forced stop from
                    // advancing the queue a second time through onMarqueeEnd.
                    holder.announcementLayout.marqueeListener = null
                }
            }

            clearCurrentGift(currentGift)
        } else {
            showNextGift()
        }
    }

    //循环播放
    private fun showNextGift() {
        if (!hasCurrentGift()) {
            currentGift = pollNextGift()

            if (currentGift != null) {
                attachCallboard()
                if (displayGift()) {
                    // 显示下一个
                    showNextGift()
                }
            } else {
                detachCallboard()
            }
        }
    }

    private fun clearCurrentGift(gift: MotionInfo?) {
        currentGift = null
        // Marquee end, forced stop and skip all end a gift through here, and each then polls the
        // next.
        showNextGift()
    }

    private fun displayGift(): Boolean {
        var displayed = false
        currentGift?.let { gift ->
            val motion = gift.motion
            val callboard = this.callboard

            if (motion != null && callboard != null) {
                displayed = false
                // A gift is shown only while not paused. Otherwise it is skipped below.
                if (!paused) {
                    // 切换到另一个公告布局
                    callboard.showNext()
                    // showNext flips to the other of the two layouts, so the one leaving can
                    // animate out while this one is refilled.
                    val viewIndex = callboard.currentView
                    val holder = holders[viewIndex.id]

                    if (holder != null) {
                        holder.announcementLayout.scrollX = 0

                        val textColor = 0xffffeb07.toInt()

                        UiConfig.cacheSize

                        // 显示聊天室信息
                        holder.userInfoView.text = SpanBuilder().apply {
                            appendColored(textColor, "「${motion.sender?.nickname}」")
                            append(" 在房间 ")
                            appendColored(textColor, "“${motion.room?.getDisplayName()}”")
                            append(" 给 ")
                            appendColored(textColor, "「${motion.receiver?.nickname}」")
                            append(" 送出 ")
                        }.build()

                        // 显示礼物名称 + "x" + 礼物数量
                        holder.giftView.text = SpanBuilder().apply {
                            appendColored(textColor, "「${motion.gift.name}」")
                            append(" x ")
                            appendColored(textColor, "${motion.hitCount}")
                        }.build()

                        holder.announcementLayout.marqueeListener = marqueeListener
                        // Scrolling starts after the anim_duration resource plus 50 ms. The
                        // listener set above lets its end advance the queue.
                        holder.announcementLayout.startMarquee(interval + 50L)

                        //如果有礼物预览的图片，就显示。没有就不需显示
                        GiftManager.instance.getGift(motion.gift.id)?.let { animAssets ->
                            holder.giftPreview.visibility = View.VISIBLE

                            AppComponentHolder.appc.getGlideRequests()
                                .load(animAssets.previewFile)
                                .into(holder.giftPreview)

                        } ?: run {
                            // Hidden so that a preview from an earlier gift in this reused layout
                            // does not stay visible.
                            holder.giftPreview.visibility = View.GONE
                        }
                    }

                    displayed = true
                }
            }

            // 未能显示时跳过当前礼物
            if (!displayed) {
                // Clearing here re-enters showNextGift, so a paused callboard drains the whole
                // queue in one call chain.
                clearCurrentGift(gift)
            }
        }

        return displayed
    }

    /**
     * 添加公告布局
     */
    fun attachCallboard(): Boolean {
        var callboard = this.callboard

        // 创建两个公告布局
        if (callboard == null) {
            // Built once and reused. The two layouts get ids 1 and 2, which are the keys of
            // holders.
            callboard = CallboardFlipper(activity)

            for (i in 1..2) {
                val layout = AnnouncementLayout(activity).apply {
                    id = i
                    gravity = Gravity.CENTER_VERTICAL

                    //用户信息、礼物预览图片、礼物描述
                    linearLayout {
                        // This nested horizontal row is the child whose bounds onLayout measures
                        // for the scroll distance.
                        background = ContextCompat.getDrawable(activity, R.drawable.bg_room_callboard)
                        horizontalPadding = UiConfig.cacheSize
                        verticalPadding = UiConfig.cacheSize

                        textView {
                            id = R.id.user_information
                            textSize = 15f
                            textColor = Color.WHITE
                        }

                        imageView {
                            id = R.id.gift_preview
                        }.lparams(width = dip(24), height = dip(24))

                        textView {
                            id = R.id.gift
                            textSize = 15f
                            textColor = Color.WHITE
                        }
                    }
                }

                /*
                 * holders:
                 * key:     id
                 * value:   公告布局的 holder，包含信息展示、预览图及礼物描述
                 */
                holders.put(i, AnnouncementHolder(layout))

                callboard.addView(layout, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ))
            }
            this.callboard = callboard
        }

        // Added only when detached. A strip still attached while its removal is pending is
        // therefore not added twice.
        if (callboard.parent == null) {
            callboard.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    callboard.context.dip(32)).apply {
                topMargin = this@GiftCallboard.topMargin
            }
            host.addView(callboard)
        }

        return false
    }

    /**
     * 没有礼物的时候，就移除掉播放的幻灯片布局
     */
    fun detachCallboard(): Boolean {
        val callboard = this.callboard

        if (callboard != null && callboard.parent != null) {
            val callboardRemover = CallboardRemover(callboard)
            // Removal is deferred to the main handler, and is skipped if a gift became current
            // meanwhile. The remover checks the parent again when it runs.
            AppComponentHolder.appc.getMainHandler().post(Runnable {
                if (!hasCurrentGift()) {
                    callboardRemover.run()
                }
            })

            // True means a removal was scheduled, not that it has already happened.
            return true
        }

        return false
    }

}
