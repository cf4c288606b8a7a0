/*
 * Builds a one-row item in code from styled attributes: a label text, then either a weighted
 * content text or, in mode 2 without content, a weighted Space, then an optional fixed-size arrow
 * image. The init block creates and adds these children in that order before any XML children are
 * inflated. onFinishInflate then runs once over the full child list. If any extra XML children
 * were appended, it moves the arrow after them so the arrow stays the last child.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import com.base.ui.util.DensityUtil
import org.jetbrains.anko.imageResource
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ResourceIds

class LabelLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayoutCompat(context, attrs, defStyle) {

    var labelView: AppCompatTextView? = null
        private set
    var space: Space? = null
        private set
    /**
     * Null when llShowContent is false; otherwise this is the weighted text that fills the row
     * after the label.
     */
    var contentView: AppCompatTextView? = null
        private set
    /**
     * Null when llShowArrow is false; onFinishInflate checks this reference to decide whether to
     * move the arrow.
     */
    private var arrowView: AppCompatImageView? = null

    init {
        if (isInEditMode) {
        }
        @Suppress("LocalVariableName")
        val _a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.LabelLayout)
        // Mode 2, which is also the default, right-aligns the content text. With no content it
        // instead pushes the arrow to the end through the Space; other values leave content
        // left-aligned and add no Space.
        val mode = _a.getInt(R.styleable.LabelLayout_llMode, 2)
        val showContent = _a.getBoolean(R.styleable.LabelLayout_llShowContent, true)
        val showArrow = _a.getBoolean(R.styleable.LabelLayout_llShowArrow, true)
        val label = _a.getText(R.styleable.LabelLayout_llLabel)
        val content = _a.getText(R.styleable.LabelLayout_llContent)
        val contentVerticalCenter = _a.getBoolean(R.styleable.LabelLayout_llContentVerticalCenter, true)
        // All attributes are copied into locals first because the TypedArray must not be read
        // after recycle.
        _a.recycle()
        orientation = LinearLayoutCompat.HORIZONTAL
        // Gravity on this layout aligns every child on the cross axis, either centered or at the
        // top.
        setGravity(if (contentVerticalCenter) Gravity.CENTER_VERTICAL else Gravity.TOP)
        labelView = AppCompatTextView(context).apply {
            layoutParams = generateDefaultLayoutParams()
            text = label
            TextViewCompat.setTextAppearance(this, R.style.Text_LabelLayout_Label)
        }
        addView(labelView)
        space = Space(context)
        if (showContent) {
            contentView = AppCompatTextView(context)
            val view = contentView
            if (view != null) {
                val params = generateDefaultLayoutParams()
                // Weight 1 lets the content take all width left over by the label and the arrow.
                params.weight = 1f
                params.leftMargin = DensityUtil.dp(12)
                if (mode == 2) {
                    view.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                }
                view.layoutParams = params
                view.text = content
                TextViewCompat.setTextAppearance(view, R.style.Text_LabelLayout_Content)
                addView(view)
            }
        } else {
            if (mode == 2) {
                // the space takes the remaining width so the arrow stays at the end
                val params = generateDefaultLayoutParams()
                // One pixel tall and zero wide, so only the weight decides its width.
                params.height = 1
                params.width = 0
                params.weight = 1f
                space?.layoutParams = params
                addView(space)
            }
        }
        if (showArrow) {
            arrowView = AppCompatImageView(context)
            val arrow = arrowView
            if (arrow != null) {
                val params = generateDefaultLayoutParams()
                params.width = DensityUtil.dp(18)
                params.height = DensityUtil.dp(18)
                // Left margin only, keeping a gap between the arrow and whatever precedes it.
                params.setMargins(DensityUtil.dp(8), 0, 0, 0)
                arrow.imageResource = R.mipmap.ic_more_arrow
                arrow.layoutParams = params
                addView(arrow)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        var otherViews: java.util.ArrayList<View>? = null
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Children created in init are recognized by identity and everything else came from
            // XML; space is excluded even when it was never added.
            if (child != labelView && child != contentView && child != arrowView && child != space) {
                if (otherViews == null) {
                    otherViews = java.util.ArrayList(2)
                }
                otherViews.add(child)
            }
        }
        // Example: init added label, content and arrow at indices 0 to 2, and an XML child
        // inflated at index 3 would sit after the arrow, so the arrow is removed and re-added at
        // the end.
        if (otherViews?.isEmpty() == false && arrowView != null) {
            val arrow = arrowView!!
            (arrow.parent as? ViewGroup)?.removeView(arrow)
            addView(arrow)
        }
    }
}
