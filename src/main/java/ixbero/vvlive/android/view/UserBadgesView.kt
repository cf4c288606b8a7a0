/*
 * Lays out user badge icons in a single row from left to right, each vertically centered, with
 * horizontalDivider pixels between visible ones. init creates the icons as children in a fixed
 * order (gender, important, officer, VIP, identity) according to styled flags, with the officer
 * icon always present but hidden. bindUser sets each icon's image and visibility from a User.
 * onMeasure and onLayout skip GONE children, so hidden badges take no space.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.wrapContent
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ResourceIds
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.ui.VipIconMapper
import xy.ixbero.vvlive.android.ui.im.PeerClassifier

class UserBadgesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ViewGroup(context, attrs, defStyle) {

    /**
     * Gap in pixels placed only between visible badges, never after the last one.
     */
    var horizontalDivider = dip(4)
    var verticalDivider = dip(4)

    /**
     * Each icon reference is null when its show flag was false, and bindUser then skips it.
     */
    private var genderIcon: ImageView? = null
    private var importantIcon: ImageView? = null
    private var officerIcon: ImageView? = null
    private var vipIcon: ImageView? = null
    private var vipShenfenIcon: ImageView? = null

    init {
        @Suppress("LocalVariableName")
        val array = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.UserBadgesView)
        val showGenderIcon = array.getBoolean(R.styleable.UserBadgesView_ubShowGender, true)
        val showImportantIcon = array.getBoolean(R.styleable.UserBadgesView_ubShowImportant, true)
        val showVipIcon = array.getBoolean(R.styleable.UserBadgesView_ubShowVip, true)
        val showVipShenfenIcon = array.getBoolean(R.styleable.UserBadgesView_ubShowVipShenfen, true)
        array.recycle()

        if (showGenderIcon) {
            genderIcon = imageView {
                imageResource = R.mipmap.ic_xingbie_nan
            }
        }

        if (showImportantIcon) {
            importantIcon = imageView {
                imageResource = R.mipmap.ic_important_id
            }
        }

        // Created regardless of flags so bindUser can always show it for special peers.
        officerIcon = imageView {
            imageResource = R.mipmap.ic_officer
            visibility = View.GONE
        }

        if (showVipIcon) {
            vipIcon = imageView {
                imageResource = R.mipmap.ic_vip_0
            }
        }
        if (showVipShenfenIcon) {
            vipShenfenIcon = imageView {
                imageResource = R.mipmap.ic_vip_shenf
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This is the full available width for EXACTLY and AT_MOST specs, or the suggested minimum
        // for UNSPECIFIED.
        val maxWidth = android.view.View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val top = paddingTop
        var x = paddingLeft
        var remainingWidth = maxWidth - paddingLeft - paddingRight
        var visibleCount = 0
        // right edge of the last visible child, padding included
        var usedWidth = paddingLeft
        var usedHeight = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != android.view.View.GONE) {
                // Each child may use at most the width not yet claimed by earlier children and
                // dividers; the height spec is passed through unchanged.
                child.measure(android.view.View.MeasureSpec.makeMeasureSpec(remainingWidth, android.view.View.MeasureSpec.AT_MOST), heightMeasureSpec)
                visibleCount++

                usedWidth = x + child.measuredWidth
                val step = child.measuredWidth + horizontalDivider
                remainingWidth -= step
                x += step
                if (child.measuredHeight > usedHeight) {
                    usedHeight = child.measuredHeight
                }
            }
        }
        // Width ends at the last visible badge plus right padding, and height is the tallest badge
        // plus vertical padding; with no visible children both are just the padding.
        this.setMeasuredDimension(usedWidth + paddingRight, usedHeight + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val childCount = childCount

        val width = width
        val height = height

        val y: Int = paddingTop
        var x: Int = paddingLeft
        val contentHeight = height - paddingTop - paddingBottom

        for (i in 0..childCount - 1) {
            val child = getChildAt(i)

            if (child.visibility != android.view.View.GONE) {
                // center the child vertically inside the padding
                val top = paddingTop + ((contentHeight - child.measuredHeight) shr 1)
                child.layout(x, top, x + child.measuredWidth, top + child.measuredHeight)

                // Advances from the child's right edge, matching onMeasure's step of width plus
                // divider.
                x = child.right + horizontalDivider
            }
        }
    }

    fun bindUser(user: User?) {
        // A null user hides every child, the officer icon included.
        if (user == null) {
            for (i in 0 until childCount) {
                getChildAt(i).visibility = View.GONE
            }
        } else {
            genderIcon?.let { genderIcon ->
                if (user.gender == -1) {
                    genderIcon.visibility = View.GONE
                } else {
                    if (user.gender == 0) {
                        genderIcon.imageResource = R.mipmap.ic_xingbie_nv
                    } else {
                        genderIcon.imageResource = R.mipmap.ic_xingbie_nan
                    }
                    genderIcon.visibility = View.VISIBLE
                }
            }

            importantIcon?.let { importantIcon ->
                if (user.isIdVip()) {
                    importantIcon.visibility = View.VISIBLE
                } else {
                    importantIcon.visibility = View.GONE
                }
            }

            vipIcon?.let { vipIcon ->
                val vipResId = if (user.vipStatus == 1) {
                    VipIconMapper.getVipIcon(user.vipLevel)
                } else {
                    VipIconMapper.getVipGlowIcon(user.vipLevel)
                }

                // When the mapper returns ic_vip_0 for the level, the badge is hidden.
                if (vipResId == R.mipmap.ic_vip_0) {
                    vipIcon.visibility = View.GONE
                } else {
                    vipIcon.visibility = View.VISIBLE
                    if (vipIcon is ImageView) {
                        vipIcon.imageResource = vipResId
                    } else {
                        vipIcon.setBackgroundResource(vipResId)
                    }
                }
            }

            // This runs after the VIP block, so a special peer always ends with the VIP badge
            // hidden and the officer badge shown, whatever the level.
            if (PeerClassifier.instance.isSpecialPeer(user.id)) {
                vipIcon?.visibility = View.GONE
                officerIcon?.visibility = View.VISIBLE
            } else {
                officerIcon?.visibility = View.GONE
            }

            vipShenfenIcon?.let { vipShenfenIcon ->
                if (user.realManVerify == 1) {
                    vipShenfenIcon.visibility = View.VISIBLE
                } else {
                    vipShenfenIcon.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Child params must be BadgeLayoutParams; other params are converted through
     * generateLayoutParams when a child is added.
     */
    override fun checkLayoutParams(p: LayoutParams?): Boolean {
        return p is BadgeLayoutParams
    }

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams? {
        return BadgeLayoutParams(p)
    }

    /**
     * Children added without params get wrap_content in both directions.
     */
    override fun generateDefaultLayoutParams(): LayoutParams? {
        return BadgeLayoutParams(wrapContent, wrapContent)
    }

    class BadgeLayoutParams : ViewGroup.MarginLayoutParams {
        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: android.view.ViewGroup.LayoutParams?) : super(source)
    }
}
