/*
 * A seat tile that stacks an avatar image with a face image and a header mask aligned over it, a
 * name below and a mute icon at the avatar's bottom-right. While loading, a pulsing ring is set as
 * the avatar's background. onlyHeader switches between a fixed 72dp seat and a mode where the
 * avatar fills the view; in that mode onLayout grows seatSize to the view's width and resizes the
 * ring. onDraw paints the boss frame over the avatar's bounds, but a ViewGroup skips onDraw by
 * default, and clearAvatar turns it on through setWillNotDraw(false).
 */
package xy.ixbero.vvlive.android.view.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.view.drawable.PulseRingDrawable

class SeatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {

    /**
     * Starts at -1 until the owner assigns a seat.
     */
    var seatIndex: Int = -1
    /**
     * 56dp equals 72 − 2 × 8, the same formula used whenever seatSize changes.
     */
    var avatarImageSize = context.dip(56)
        private set
    /**
     * 座位的大小
     */
    private var seatSize = context.dip(72)
    /**
     * Gap between the avatar and the seat edge on each side, where the ring pulses.
     */
    private val padding = context.dip(8)
    /**
     * Loaded on the first onDraw through SeatDrawableProvider.
     */
    private val bossDrawable: Drawable by lazy(SeatDrawableProvider())

    /**
     * The ring grows from half the avatar (28dp) to half the seat (36dp); updateSpinnerBounds
     * resets these radii whenever the sizes change.
     */
    private val spinner = PulseRingDrawable((avatarImageSize shr 1).toFloat(), (seatSize shr 1).toFloat())
    /**
     * 麥位背景
     */
    val avatar: ImageView
    /**
     * 表情
     */
    val face: ImageView
    /**
     * 用户頭像特效遮罩
     */
    val headerMask: ImageView
    /**
     * 麥位的名字
     */
    val name: TextView
    /**
     * 麥位的禁音
     */
    private val mute: ImageView

    /**
     * Acts only on a change. False restores the fixed 72dp seat with a 56dp avatar; true makes the
     * avatar and mask fill the parent and centers a 72dp face, leaving seatSize to be grown later
     * in onLayout.
     */
    var onlyHeader: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                if (!value) {
                    //边框大小
                    seatSize = context.dip(72)
                    //頭像大小
                    avatarImageSize = seatSize - padding * 2
                    updateSpinnerBounds()

                    // The face and mask are aligned to all four avatar edges, so they follow its
                    // size.
                    val avatarLayoutParams = RelativeLayout.LayoutParams(seatSize, seatSize)
                    avatarLayoutParams.addRule(CENTER_HORIZONTAL)
                    avatarLayoutParams.addRule(ALIGN_PARENT_TOP)
                    avatar.layoutParams = avatarLayoutParams

                    val faceLayoutParams = RelativeLayout.LayoutParams(seatSize, seatSize)
                    faceLayoutParams.addRule(ALIGN_TOP, R.id.avatar)
                    faceLayoutParams.addRule(ALIGN_RIGHT, R.id.avatar)
                    faceLayoutParams.addRule(ALIGN_LEFT, R.id.avatar)
                    faceLayoutParams.addRule(ALIGN_BOTTOM, R.id.avatar)
                    face.layoutParams = faceLayoutParams

                    val headerLayoutParams = RelativeLayout.LayoutParams(seatSize, seatSize)
                    headerLayoutParams.addRule(ALIGN_TOP, R.id.avatar)
                    headerLayoutParams.addRule(ALIGN_RIGHT, R.id.avatar)
                    headerLayoutParams.addRule(ALIGN_LEFT, R.id.avatar)
                    headerLayoutParams.addRule(ALIGN_BOTTOM, R.id.avatar)
                    headerMask.layoutParams = headerLayoutParams
                } else {
                    val avatarLayoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                    avatarLayoutParams.addRule(CENTER_IN_PARENT)
                    avatar.layoutParams = avatarLayoutParams

                    val faceLayoutParams = RelativeLayout.LayoutParams(context.dip(72), context.dip(72))
                    faceLayoutParams.addRule(CENTER_IN_PARENT)
                    face.layoutParams = faceLayoutParams

                    val headerLayoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                    headerLayoutParams.addRule(CENTER_IN_PARENT)
                    headerMask.layoutParams = headerLayoutParams
                }
                // Both branches replace layout params, so a new layout pass is needed for them to
                // apply.
                requestLayout()
            }
        }

    init {
        // Starts with the add-seat image; CENTER_INSIDE shrinks large images but never scales
        // small ones up.
        val avatarView = imageView {
            id = R.id.avatar
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.mipmap.ic_seat_add)
        }
        avatarView.layoutParams = RelativeLayout.LayoutParams(seatSize, seatSize).apply {
            addRule(CENTER_HORIZONTAL)
            addRule(ALIGN_PARENT_TOP)
        }
        avatar = avatarView

        val faceView = imageView {
            id = R.id.face
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        // Height is wrap_content, but aligning both top and bottom to the avatar stretches the
        // face to the avatar's height.
        faceView.layoutParams = RelativeLayout.LayoutParams(context.dip(72), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_TOP, R.id.avatar)
            addRule(ALIGN_LEFT, R.id.avatar)
            addRule(ALIGN_RIGHT, R.id.avatar)
            addRule(ALIGN_BOTTOM, R.id.avatar)
        }
        face = faceView

        val headerMaskView = imageView {
            id = R.id.face
            scaleType = ImageView.ScaleType.FIT_XY
            // Hidden until the owner shows it; FIT_XY stretches the mask image over the avatar
            // square.
            visibility = View.GONE
        }
        headerMaskView.layoutParams = RelativeLayout.LayoutParams(context.dip(72), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_TOP, R.id.avatar)
            addRule(ALIGN_LEFT, R.id.avatar)
            addRule(ALIGN_RIGHT, R.id.avatar)
            addRule(ALIGN_BOTTOM, R.id.avatar)
        }
        headerMask = headerMaskView

        val nameView = textView {
            id = R.id.name
            textSize = 10f
            // -1 as an ARGB int is opaque white.
            textColor = -1
            singleLine = true
            gravity = Gravity.CENTER
            ellipsize = TextUtils.TruncateAt.END
        }
        // Spans the full width below the avatar, inset 4dp on each side, and cuts long names with
        // an ellipsis.
        nameView.layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
            addRule(BELOW, R.id.avatar)
            leftMargin = context.dip(4)
            rightMargin = context.dip(4)
            topMargin = 0
            addRule(CENTER_HORIZONTAL)
        }
        name = nameView

        val muteView = imageView {
            visibility = View.GONE
            setImageResource(R.mipmap.ic_mute)
        }
        // Inset 8dp from the avatar's bottom-right corner, the same width as the padding ring.
        muteView.layoutParams = RelativeLayout.LayoutParams(context.dip(20), context.dip(20)).apply {
            addRule(ALIGN_BOTTOM, R.id.avatar)
            addRule(ALIGN_RIGHT, R.id.avatar)
            bottomMargin = context.dip(8)
            rightMargin = context.dip(8)
        }
        mute = muteView

        // The ring was built with radii but no bounds, so its bounds are set here.
        updateSpinnerBounds()
    }

    private fun updateSpinnerBounds() {
        spinner.setStartRadius((avatarImageSize shr 1).toFloat())
        spinner.setEndRadius((seatSize shr 1).toFloat())
        // Bounds are in the avatar's own coordinates, since the ring is used as the avatar's
        // background.
        spinner.setBounds(0, 0, seatSize, seatSize)
    }

    fun startLoading() {
        mute.visibility = View.GONE
        // The ring replaces any other avatar background and is removed again by stopLoading or
        // resetLoading.
        avatar.background = spinner
        spinner.start()
    }

    fun stopLoading() {
        // Unlike resetLoading, this shows the mute icon once loading ends.
        mute.visibility = View.VISIBLE
        spinner.stop()
        avatar.background = null
    }

    fun resetLoading() {
        mute.visibility = View.GONE
        spinner.stop()
        avatar.background = null
    }

    fun clearAvatar() {
        // Lets onDraw run so the boss frame gets painted.
        setWillNotDraw(false)
        avatar.setImageDrawable(null)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // Only grows: a 90dp width gives seatSize 90, avatar 74 and ring radii 37 to 45. No
        // relayout is requested; the ring uses the new bounds on its next draw.
        if (onlyHeader && seatSize < getWidth()) {
            seatSize = getWidth()
            //頭像大小
            avatarImageSize = seatSize - padding * 2
            updateSpinnerBounds()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // onDraw runs before the children are drawn, so the frame sits under the avatar and its
        // overlays, matching the avatar's position in this layout.
        bossDrawable.setBounds(avatar.left, avatar.top, avatar.right, avatar.bottom)
        bossDrawable.draw(canvas)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the ring animation once the view leaves the window.
        spinner.stop()
    }

    private inner class SeatDrawableProvider : () -> Drawable {
        override fun invoke(): Drawable = loadBossDrawable()

        private fun loadBossDrawable(): Drawable {
            // The single-argument Resources.getDrawable resolves the drawable without a theme.
            return resources.getDrawable(R.drawable.chat_boss_seat)
        }
    }

}
