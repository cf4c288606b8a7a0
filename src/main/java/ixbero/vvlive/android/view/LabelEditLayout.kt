/*
 * Builds a horizontal row with a label on the left and a single-line edit field that takes the
 * remaining width, both set up from styled XML attributes. The constructor creates the two
 * children and places them through layoutChildren. That method runs again after inflation, so
 * children declared in XML end up after the label and the field. Accessors expose the field's
 * view, text, focus and visibility.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.support.v7.view.ContextThemeWrapper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ResourceIds

/** 标签输入框, 左边label, 右边editText যง(•̀ᴗ•́)و ̑̑ */
open class LabelEditLayout : LinearLayout {

    private val editTextView: android.support.v7.widget.AppCompatEditText
    private val labelView: android.support.v7.widget.AppCompatTextView

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyledAttr: Int = 0) : super(context, attrs, defStyledAttr) {
        // A default of -1 marks an attribute as unset, and each later step is skipped while its
        // value is still -1 or its string is empty.
        val a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.LabelEditLayout)
        // attribute indices within ResourceIds.Styleable.LabelEditLayout
        val labelAppearance = a.getResourceId(R.styleable.LabelEditLayout_lelLabelAppearance, -1)
        val editTextAppearance = a.getResourceId(R.styleable.LabelEditLayout_lelEditTextAppearance, -1)
        val editTextHint = a.getString(R.styleable.LabelEditLayout_lelHint)
        val labelText = a.getString(R.styleable.LabelEditLayout_lelLabel)
        val inputType = a.getInt(R.styleable.LabelEditLayout_lelInputType, -1)
        val showEditText = a.getBoolean(R.styleable.LabelEditLayout_lelShowEditText, true)
        a.recycle()

        editTextView = android.support.v7.widget.AppCompatEditText(getThemedContext(valueOrDefault(-1, R.style.Lel__TextAppearance)))
        // A zero minimum height and no background let the field shrink to its text instead of the
        // usual edit box size.
        editTextView.setMinHeight(0)
        editTextView.setBackground(null)
        editTextView.setSingleLine()
        if (inputType != -1) {
            editTextView.setInputType(inputType)
        }
        if (!showEditText) {
            editTextView.setVisibility(INVISIBLE)
        }

        labelView = android.support.v7.widget.AppCompatTextView(getThemedContext(valueOrDefault(-1, R.style.Lel__TextAppearance)))
        labelView.setGravity(Gravity.CENTER)
        labelView.setMinHeight(0)

        if (labelAppearance != -1) {
            labelView.setTextAppearance(context, labelAppearance)
        }
        if (editTextAppearance != -1) {
            editTextView.setTextAppearance(context, editTextAppearance)
        }
        if (!TextUtils.isEmpty(editTextHint)) {
            editTextView.setHint(editTextHint)
        }
        if (!TextUtils.isEmpty(labelText)) {
            labelView.setText(labelText)
        }

        orientation = LinearLayout.HORIZONTAL
        val metrics = resources.displayMetrics
        // Horizontal padding is 12dp in pixels, for example 12 * 3.0 density = 36px, and vertical
        // padding is zero.
        val padding = (12 * metrics.density).toInt()
        setPadding(padding, 0, padding, 0)
        gravity = Gravity.CENTER_VERTICAL
        isBaselineAligned = false
        layoutChildren()
    }

    /**
     * Returns aDefault only when value is the -1 sentinel; otherwise it returns value unchanged.
     */
    fun valueOrDefault(value: Int, aDefault: Int): Int {
        return if (value == -1) aDefault else value
    }

    /**
     * A theme id of 0 uses the plain context, and any other id wraps the context in a
     * ContextThemeWrapper with that theme.
     */
    fun getThemedContext(value: Int): Context {
        return if (value == 0) getContext() else ContextThemeWrapper(getContext(), value)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        layoutChildren()
    }

    /**
     * Collects every child other than the label and the field, removes all children, then adds
     * back the label, the field and the collected views in that order, so repeated calls keep the
     * order without adding the two built-in children twice.
     */
    protected fun layoutChildren() {
        val count = childCount
        var others: MutableList<View>? = null
        if (count > 0) {
            for (i in 0..count - 1) {
                val child = getChildAt(i)
                if (child != editTextView && child != labelView) {
                    if (others == null) {
                        others = ArrayList(2)
                    }
                    others.add(child)
                }
            }
            removeAllViews()
        }
        val res = resources
        val metrics = res.displayMetrics
        var lp = generateDefaultLayoutParams()
        lp.height = LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER_VERTICAL
        // The label keeps its own width, and a 12dp right margin separates it from the field.
        lp.rightMargin = (12 * metrics.density).toInt()
        addView(labelView, lp)

        lp = generateDefaultLayoutParams()
        lp.height = LayoutParams.WRAP_CONTENT
        // A width of zero with weight 1 makes the field fill whatever horizontal space the label
        // and padding leave.
        lp.width = 0
        lp.weight = 1.0f
        addView(editTextView, lp)

        if (others != null) {
            for (view in others) {
                addView(view)
            }
        }
    }

    val editView: EditText get() = editTextView

    val editText: CharSequence get() = editTextView.text

    fun requestEditFocus() {
        editTextView.requestFocus()
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    fun setEditorVisiable(visibility: Int) {
        editTextView.setVisibility(visibility)
    }
}
