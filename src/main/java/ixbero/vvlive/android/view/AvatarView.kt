/*
 * Shows a user avatar image with an optional animated bar-wave mark drawn over its bottom-right
 * corner. AvatarView holds one ImageView child, whose size comes from the avatarWidth/avatarHeight
 * attributes, and it owns a BarsDrawable. It sizes that drawable in onLayout, draws it after the
 * children in dispatchDraw, and runs its animation only while the mark is shown and the view is
 * attached. bindUser decides whether the mark is shown, and loadAvatar fills the image through
 * Glide or with a default resource. BarsDrawable's infinite animator feeds a progress value to
 * each Bar and invalidates itself so the host view redraws.
 */
package ixbero.vvlive.android.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import org.jetbrains.anko.dip
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ResourceIds
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.user.UserManager

class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Default size in pixels, replaced in init by the avatarWidth/avatarHeight style attributes
     * when they are set, and later used both for the ImageView's layout params and the Glide
     * override size.
     */
    var avatarWidth = context.dip(40)
    var avatarHeight = context.dip(40)

    private val pulseDrawable: BarsDrawable

    var showInRoomMark = false
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    //启动小图标动画
                    if (ViewCompat.isAttachedToWindow(this))
                        // When the view is not yet attached, the animation is started later by
                        // onAttachedToWindow instead.
                        pulseDrawable.start()
                } else {
                    //停止小图标动画
                    pulseDrawable.stop()
                }

                //重绘
                invalidate()
            }
        }

    val avatarView: ImageView

    init {
        val appContext = context.applicationContext
        // Must be created before the setter or any layout or draw callback can touch it.
        pulseDrawable = BarsDrawable(appContext)
        //读取style
        context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AvatarView).apply {
            //头像属性
            avatarWidth = getDimensionPixelOffset(R.styleable.AvatarView_avatarWidth, avatarWidth)
            avatarHeight = getDimensionPixelOffset(R.styleable.AvatarView_avatarHeight, avatarHeight)
        }.recycle()

        //头像

        avatarView = ImageView(context).apply {
            id = R.id.avatar
            layoutParams = FrameLayout.LayoutParams(avatarWidth, avatarHeight)
        }.also { addView(it) }

        // Together with verifyDrawable, this lets invalidateSelf calls from the animator reach
        // this view and trigger a redraw.
        pulseDrawable.callback = this
    }

    fun bindUser(user: User?) {
        // The mark is shown only for a non-null user who is not the current user and has both a
        // room id and a mic id; a null user hides it.
        showInRoomMark = user != null && !UserManager.instance.isCurrentUser(user) && user.hasRoomId && user.hasMicId
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        //放置小动画
        val w = Math.round(avatarView.width * 0.550f)
        val h = Math.round(avatarView.height * 0.280f)
        pulseDrawable.setBounds(this.width - w, this.height - h, this.width, this.height)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (showInRoomMark)
            pulseDrawable.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The animator repeats forever, so it is cancelled whenever the view leaves the window.
        pulseDrawable.stop()
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        //绘制在房标示
        if (showInRoomMark)
            // Drawn after super.dispatchDraw so the mark sits on top of the avatar image.
            pulseDrawable.draw(canvas)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
    }

    /**
     * Without accepting pulseDrawable here, View ignores invalidation requests coming from it and
     * the animation would not repaint.
     */
    override fun verifyDrawable(who: Drawable?): Boolean = super.verifyDrawable(who) || who == pulseDrawable

    /**
     * 加载头像
     */
    fun loadAvatar(avatarUrl: String?) {
        // Null or empty URLs skip Glide and show the default avatar; otherwise Glide loads at the
        // configured size, crops to a circle and uses the same default as placeholder and error
        // image.
        if (avatarUrl.isNullOrEmpty()) {
            avatarView.setImageResource(R.drawable.ic_default_avatar)
        } else {
            AppComponentHolder.appc.getGlideRequests().load(avatarUrl)
                    .override(avatarWidth, avatarHeight)
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .circleCrop()
                    .into(avatarView)
        }
    }

    /**
     * 波形动画
     *
     */
    class BarsDrawable(private val context: Context) : Drawable(), Animatable {

        /**
         * 动画进度
         *
         */
        private val animator = ValueAnimator.ofFloat(0f, 1f, 0f).apply {
            //一直执行
            repeatCount = ValueAnimator.INFINITE
            // Over one 800 ms cycle the value rises 0→1 and falls back to 0, so each update yields
            // a progress in 0..100.
            duration = 800
            interpolator = LinearInterpolator()
            addUpdateListener { v: ValueAnimator ->
                val progress = ((v.animatedValue as Float) * 100).toInt()
                bars.forEach { it.setProgress(progress) }
                invalidateSelf()
            }
        }

        /**
         * The three bars use different offsets, so their heights move out of step with each other;
         * their 3×12 size is replaced on the first bounds change.
         */
        private val bars = arrayOf(Bar(3, 12).apply { setOffset(20) },
                Bar(3, 12).apply { setOffset(65) },
                Bar(3, 12).apply { setOffset(30) }
        )

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        private var barsLeft: Int = 0
        private var barsTop: Int = 0
        private var barGap: Int = 0

        private val bounds = RectF()
        private val innerBounds = RectF()

        private var showBackground = true
        private val strokeWidth = context.dip(1).toFloat()

        fun setShowBackground(showBackground: Boolean) {
            this.showBackground = showBackground
        }

        override fun onBoundsChange(bounds: Rect) {
            // Bars fill a centred area of 50% width and 60% height. For 44×22 bounds: width 22,
            // height 13, gap 10, barGap 5, barWidth (22−10)/3 = 4, barsLeft = left+11, barsTop =
            // top+4.
            val width = Math.round(bounds.width() * 0.5f)
            val height = Math.round(bounds.height() * 0.6f)

            val gap = Math.round(width * 0.435f)

            val barGap = if (bars.size <= 1) 0 else gap / (bars.size - 1)
            val barWidth = (width - (bars.size - 1) * barGap) / bars.size

            barsLeft = bounds.left + (bounds.width() - width) / 2
            barsTop = bounds.top + (bounds.height() - height) / 2

            this@BarsDrawable.barGap = barGap

            bars.forEach {
                it.setWidth(barWidth)
                it.setHeight(height)
            }

            this.bounds.set(bounds)
            innerBounds.inset(strokeWidth / 2f, strokeWidth / 2f)
        }

        override fun draw(canvas: Canvas?) {
            if (canvas == null)
                return

            // A radius of half the height turns the rectangle into a pill shape.
            val cornerRadius = bounds.height() / 2f
            if (showBackground) {
                //先画一个红色背景
                paint.apply {
                    color = 0xFFE53935.toInt()
                    style = Paint.Style.FILL
                }
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
            }

            //然后依次画bar
            var barLeft = barsLeft
            // Bars are laid out left to right on every draw, each placed barWidth+barGap after the
            // previous one and sharing the same top.
            bars.forEachIndexed { i, bar ->
                bar.setBounds(barLeft, barsTop, barLeft + bar.getWidth(), barsTop + bar.getHeight())
                barLeft += bar.getWidth() + barGap
                bar.drawBar(canvas)
            }

            // The white outline is drawn last so it stays above the red fill and the bars.
            if (showBackground) {
                paint.apply {
                    style = Paint.Style.STROKE
                    strokeWidth = this@BarsDrawable.strokeWidth
                    color = 0xFFFFFFFF.toInt()
                }
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
            }
        }

        override fun setAlpha(alpha: Int) {
        }

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun setColorFilter(colorFilter: ColorFilter?) {
        }

        override fun isRunning(): Boolean = animator.isRunning

        override fun start() {
            animator.start()
        }

        override fun stop() {
            animator.cancel()
        }

        /**
         * bar
         *
         */
        private class Bar(private var width: Int, private var height: Int) {

            private var offset = 0
            private var progress = 0

            private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFFFFFF.toInt()
                style = Paint.Style.FILL
            }

            private val rect = RectF()

            //最小高度
            private var minHeight = 1

            var scale = 1f

            var ascending = true

            fun getWidth(): Int = width

            fun getHeight(): Int = height

            fun setWidth(width: Int) {
                this.width = width
            }

            fun setHeight(height: Int) {
                this.height = height
            }

            fun setOffset(offset: Int) {
                this.offset = offset
            }

            fun setProgress(progress: Int) {
                var progress = progress

                // Adds the bar's offset and folds anything above 100 back down. With offset 65 and
                // progress 50, the sum is 115, which becomes 100−15 = 85.
                progress = this@Bar.offset + progress

                if (progress > 100) {
                    ascending = false
                    progress -= 100
                    progress = 100 - progress
                }

                this.progress = progress
            }

            fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
                rect.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
            }

            fun drawBar(canvas: Canvas) {
                // Height grows upward from the bar's bottom edge and never drops below minHeight.
                // With height 13 and progress 50, the bar is 13*50/100 = 6 px tall.
                val barHeight = Math.max(height * progress / 100, minHeight)

                canvas.drawRect(rect.left, rect.bottom - barHeight, rect.right, rect.bottom, paint)
            }
        }
    }
}
