/*
 * Draws a horizontal row of circular avatars loaded with Glide, with an optional crown in the
 * top-left corner and an optional stroke frame around each avatar. setAvatarUrls replaces the list
 * of AvatarTarget objects and starts one Glide request per shown URL. Each target stores the
 * drawable it receives and invalidates the view. onMeasure sizes the view from the number of
 * targets, itemBoundSize, itemDivider and the crown offset, and onDraw places the stored drawables
 * with the same geometry. itemBoundSize should be set before setAvatarUrls, because the request
 * override and each target's reported size read it when a load starts.
 */
package xy.ixbero.vvlive.android.view.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.BaseTarget
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.transition.Transition
import org.jetbrains.anko.dip
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.util.LazyDelegates
import xy.ixbero.vvlive.android.view.drawable.StrokeCircleDrawable
import kotlin.math.min

/**
 * 一排頭像，可在左上角顯示皇冠
 */
class BossView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        View(context, attrs, defStyle) {

    /**
     * The crown comes from KingFlagDrawableProvider through a Kotlin lazy, so the resource is only
     * loaded when kingDrawable is first read, which onDraw does only while showKing is true.
     */
    private val kingDrawableDelegate = LazyDelegates.LazyProperty(lazy(KingFlagDrawableProvider(context)))
    /**
     * 皇冠
     */
    private var kingDrawable: Drawable by kingDrawableDelegate
    /**
     * 是否顯示皇冠
     */
    var showKing: Boolean = false
    /**
     * 是否顯示外框
     */
    var showFrame: Boolean = false

    /**
     * Kept only for the identity check in setAvatarUrls; drawing works from avatarTargets.
     */
    private var avatarUrls: List<String>? = null
    /**
     * 單個頭像大小
     */
    var itemBoundSize = context.dip(24)
    /**
     * 每個頭像之間的間隔
     */
    var itemDivider = context.dip(4)
    /**
     * 要顯示多少個頭像
     */
    var itemCount = 3
        set(value) {
            // Only relayouts on a real change; the new count applies at the next setAvatarUrls,
            // since existing targets are not trimmed or added here.
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    private val requestManager = AppComponentHolder.appc.getGlideRequests()
    /**
     * Defaults to half the crown width through HalfWidthProvider: a 16dp crown gives an 8dp shift.
     */
    private val kingOffsetDelegate = LazyDelegates.LazyProperty(lazy(HalfWidthProvider()))
    /**
     * 如果有皇冠，那麼頭像要向右／向下偏移
     */
    var kingOffset by kingOffsetDelegate

    /**
     * Fixed 16dp crown square, drawn at the top-left padding corner; its width also drives the
     * default kingOffset.
     */
    private var kingBounds: Rect = Rect(0, 0, context.dip(16), context.dip(16))

    /**
     * One target per shown avatar, in URL order; its size decides the measured width and the
     * number of slots drawn.
     */
    private val avatarTargets = ArrayList<AvatarTarget>(4)

    /**
     * 設置頭像列表
     */
    fun setAvatarUrls(avatarUrls: List<String>?, refresh: Boolean) {
        // Reference comparison: a new list with equal contents still reloads, while the same
        // instance is skipped unless refresh is true.
        if (this.avatarUrls !== avatarUrls || refresh) {
            this.avatarUrls = avatarUrls
            if (avatarUrls == null) {
                if (!avatarTargets.isEmpty()) {
                    avatarTargets.forEach { it.cancelLoad() }
                }
                avatarTargets.clear()
                requestLayout()
            } else {
                // A count of zero or less means no limit: itemCount 3 with 5 URLs makes 3 targets,
                // itemCount 0 with 5 URLs makes 5.
                val size = if (itemCount > 0) min(itemCount, avatarUrls.size) else avatarUrls.size
                if (!avatarTargets.isEmpty()) {
                    avatarTargets.forEach { it.cancelLoad() }
                }
                avatarTargets.clear()
                for (i in 0 until size) {
                    val url = avatarUrls[i]
                    val target = AvatarTarget()
                    avatarTargets.add(target)
                    // Errors show the default avatar through onLoadFailed; the load is cropped to
                    // a circle and sized to itemBoundSize, matching what getSize reports.
                    requestManager.load(url).placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar).circleCrop().override(itemBoundSize).into(target)
                }
                requestLayout()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measureWidth = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val measureHeight = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // Only EXACTLY uses the parent's size; AT_MOST is not clamped, so the content size may
        // exceed what the parent offers.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(measureWidth, measureHeight)
        } else {
            val kingOffset = if (showKing) this.kingOffset else 0
            // Example with no padding, 3 targets, 24dp items, 4dp divider and an 8dp crown offset:
            // 8 + 72 + 8 = 88dp; with no targets the divider term stays at zero instead of going
            // negative.
            val width = paddingLeft + kingOffset + avatarTargets.size * itemBoundSize + (avatarTargets.size - 1).coerceAtLeast(0) * itemDivider + paddingRight
            // The crown offset is added twice, above and below the avatars: 8 + 24 + 8 = 40dp in
            // the example above.
            val height = paddingTop + kingOffset + itemBoundSize + kingOffset + paddingBottom
            val finalWidth = if (widthMode == MeasureSpec.EXACTLY) measureWidth else width
            val finalHeight = if (heightMode == MeasureSpec.EXACTLY) measureHeight else height
            setMeasuredDimension(finalWidth, finalHeight)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val drawableCount = avatarTargets.size
        val width = itemBoundSize
        val divider = itemDivider
        // With no targets nothing is drawn, not even the crown.
        if (drawableCount > 0) {
            val kingOffset = if (showKing) this.kingOffset else 0
            val paddingLeft = paddingLeft
            val paddingTop = paddingTop
            if (showKing) {
                kingDrawable.setBounds(paddingLeft, paddingTop, paddingLeft + kingBounds.width(), paddingTop + kingBounds.height())
            }
            // Avatars shift right and down by kingOffset; with the default half-width offset, the
            // crown's center lands on the first avatar's top-left corner.
            var left = paddingLeft + kingOffset
            val top = paddingTop + kingOffset
            avatarTargets.forEachIndexed { index, target ->
                val drawable = target.drawable
                if (index > 0) {
                    // Each later slot moves by item plus divider: the third avatar starts 2 × (24
                    // + 4) = 56dp after the first.
                    left += width + divider
                }
                // Targets that have no drawable yet leave their slot empty, but the spacing still
                // counts them.
                drawable?.apply {
                    setBounds(left, top, left + width, top + width)
                    drawable.draw(canvas)
                }
            }
            // Drawn last, so the crown paints over the first avatar.
            if (showKing) {
                kingDrawable.draw(canvas)
            }
        }
    }

    private inner class HalfWidthProvider : () -> Int {
        /**
         * Integer halving rounds down, so a width of 33 gives 16.
         */
        override fun invoke(): Int = kingBounds.width() shr 1
    }

    private inner class AvatarTarget : BaseTarget<Drawable>() {

        var drawable: Drawable? = null
            private set

        /**
         * Answers at once with itemBoundSize, so Glide does not wait for layout to learn the size.
         */
        override fun getSize(cb: SizeReadyCallback) {
            val size = itemBoundSize
            cb.onSizeReady(size, size)
        }

        fun cancelLoad() {
            setRequest(null as Request?)
        }

        /**
         * Nothing to remove, because getSize never holds on to the callback.
         */
        override fun removeCallback(cb: SizeReadyCallback) {
        }

        override fun onLoadFailed(drawable: Drawable?) {
            // Stores whatever Glide passes, which may be null, and redraws.
            this.drawable = drawable
            invalidate()
        }

        override fun onLoadCleared(drawable: Drawable?) {
            this.drawable = drawable
            invalidate()
        }

        @SuppressLint("RestrictedApi")
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            // With showFrame, an existing StrokeCircleDrawable is reused by swapping its content;
            // otherwise a new one wraps the resource. Changing showFrame only affects later
            // results.
            if (showFrame) {
                val current = drawable
                if (current is StrokeCircleDrawable) {
                    current.setWrappedDrawable(resource)
                } else {
                    drawable = StrokeCircleDrawable(resource)
                }
            } else {
                drawable = resource
            }
            invalidate()
        }
    }
}
