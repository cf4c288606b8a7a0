/*
 * Shows a row of digit boxes backed by one invisible EditText that receives all keyboard input.
 * The text watcher copies each character into its box and notifies PassCodeListener. The passcode
 * setter does the same work once, with the watcher detached. onLayout spreads the boxes across the
 * width and tucks the EditText into a one-pixel strip. A touch focuses the EditText and opens the
 * keyboard. codeCount, firstId and textWatcher are declared above init because init reads them. A
 * later change to codeCount affects only the setter's truncation and the completion check, not the
 * boxes or the length filter.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.AppCompatTextView
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.singleLine
import xy.ixbero.vvlive.android.R

class PasscodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ViewGroup(context, attrs, defStyleAttr) {
    private object FocusSelector : View.OnFocusChangeListener {
        /**
         * Moves the caret to the end on focus, so new digits append instead of landing mid-string.
         */
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            if (view is EditText && hasFocus) {
                view.setSelection(view.text.length)
            }
        }
    }

    var passCodeInputListener: PassCodeListener? = null

    var codeCount = 4

    /**
     * The getter trims. The setter cuts to codeCount characters: "123456" with 4 boxes becomes
     * "1234".
     */
    var passcode: String
        get() = editText.text.toString().trim()
        set(value) {
            val filtered = if (value.length > codeCount) value.subSequence(0, codeCount) else value
            // Detaching the watcher around setText keeps the listener from being notified twice.
            editText.removeTextChangedListener(textWatcher)
            editText.setText(filtered)
            editText.addTextChangedListener(textWatcher)
            updateCodeViews()
            notifyListener()
        }

    /**
     * Carries typed input into the boxes and on to the listener.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            if (editable === null) {
                return
            }

            updateCodeViews()
            notifyListener()
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }

    // 第一个code子view的id, 其余依次递增
    private val firstId = 0x7f081000
    private val focusListener: OnFocusChangeListener
    private val editText: EditText
    /**
     * Boxes in display order; box i shows character i of the text.
     */
    private val codeViews = ArrayList<TextView>(6)

    init {
        val firstId = firstId
        val endId = firstId + codeCount - 1

        for (i in 0 until codeCount) {
            val codeView = createCodeView()
            // Each box is 56 by 67 dp; onLayout spreads any leftover width between them.
            val layoutParams = LayoutParams(context.dip(56), context.dip(67))
            codeView.id = firstId + i
            // Chains the boxes for left and right focus. The first box's left target and the last
            // box's right target point back to themselves.
            codeView.nextFocusLeftId = if (codeView.id > firstId) (codeView.id - 1) else codeView.id
            codeView.nextFocusRightId = if (codeView.id < endId) (codeView.id + 1) else codeView.id

            this.addView(codeView, layoutParams)
            codeViews.add(codeView)
        }

        // The edit text is added last and keeps View.NO_ID. onLayout uses it to tell it apart from the
        // code views.
        this.focusListener = FocusSelector
        editText = createEditText()
        editText.addTextChangedListener(textWatcher)
        editText.onFocusChangeListener = focusListener
        addView(editText)
    }

    private fun createCodeView(): TextView {
        return AppCompatTextView(context).apply {
            backgroundDrawable = ColorDrawable(Color.WHITE)
            setPadding(0, 0, 0, 0)
            singleLine = true
            gravity = Gravity.CENTER
            minHeight = context.dip(48)
            minWidth = context.dip(48)
            textSize = 32f
            setTypeface(typeface, Typeface.BOLD)

            setTextColor(ResourcesCompat.getColorStateList(resources, R.color.textPrimary, null))
        }
    }

    private fun createEditText(): EditText {
        return android.support.v7.widget.AppCompatEditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            id = View.NO_ID// REMEMBER 隐藏
            setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null))
            setPadding(0, 0, 0, 0)
            singleLine = true
            gravity = Gravity.CENTER
            minHeight = context.dip(48)
            minWidth = context.dip(48)
            textSize = 16f

            // The text is transparent and the cursor hidden, so only the boxes show the digits.
            // The length filter caps input at codeCount, and only 0 to 9 are accepted.
            setTextColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null)) // 隐藏文字
            isCursorVisible = false
            setEms(codeCount)
            filters = arrayOf(InputFilter.LengthFilter(codeCount))
            keyListener = DigitsKeyListener.getInstance("1234567890")

            // Keeps the full-screen extract editor, which would show the hidden text, from opening
            // in landscape.
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }
    }

    private fun updateCodeViews() {
        val text = editText.text ?: ""
        for ((i, codeView) in codeViews.withIndex()) {
            // For text "12" and 4 boxes, this shows "1", "2", "", "". Empty text clears every box.
            codeView.text = if (i < text.length) text[i].toString() else ""
        }
    }

    private fun notifyListener() {
        val text = editText.text ?: ""
        passCodeInputListener?.apply {
            this.onPasscodeChanged(this@PasscodeView, text.toString())

            // Change is reported on every update; completion fires in the same update whenever the
            // length equals codeCount.
            if (text.length == codeCount) {
                this.onPasscodeComplete(this@PasscodeView, text.toString())
            }
        }
    }

    /**
     * Width adds up the measured widths of all children, the EditText included, plus horizontal
     * padding. Height is the tallest child plus its margins and vertical padding. Both are then
     * clamped by the spec mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxHeight = paddingTop + paddingBottom
        var maxWidth = paddingLeft

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as LayoutParams

            val childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                    paddingTop + paddingBottom + lp.topMargin + lp.bottomMargin, lp.height)
            val childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                    paddingLeft + paddingRight + lp.leftMargin + lp.rightMargin, lp.width)
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec)

            maxWidth += child.measuredWidth
            val childHeight = child.measuredHeight + lp.topMargin + lp.bottomMargin + paddingTop + paddingBottom
            if (childHeight > maxHeight) {
                maxHeight = childHeight
            }
        }

        maxWidth += paddingRight

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // EXACTLY takes the given size, and AT_MOST caps the content width at it.
        maxWidth = when (widthMode) {
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.AT_MOST -> Math.min(widthSize, maxWidth)
            MeasureSpec.UNSPECIFIED -> maxWidth
            else -> 0
        }

        maxHeight = when (heightMode) {
            MeasureSpec.EXACTLY -> heightSize
            MeasureSpec.AT_MOST -> Math.min(heightSize, maxHeight)
            MeasureSpec.UNSPECIFIED -> maxHeight
            else -> 0
        }

        setMeasuredDimension(maxWidth, maxHeight)
    }

    /**
     * The first pass counts only the boxes (id not NO_ID) and sums their widths. The gap is the
     * leftover width divided by one less than the count, so the first box sits at the left padding
     * and the last one ends near the right. Example: width 1000, no padding, four 200-pixel boxes
     * leave 200 spare pixels, and 200/3 gives gaps of 66.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentHeight = bottom - top
        val parentWidth = right - left
        var childLeft = paddingLeft
        var childTotalWidth = 0
        var childCount = 0 // 仅 code的子view
        for (i in 0 until this.childCount) {
            val child = getChildAt(i)

            if (child.id != View.NO_ID) {
                childCount++
                childTotalWidth += child.measuredWidth
            }
        }
        val remainWidth = parentWidth - paddingLeft - paddingRight - childTotalWidth
        // With a single box, or boxes wider than the space, the gap is 0.
        val space = if (childTotalWidth < parentWidth - paddingLeft - paddingRight && childCount > 1) {
            remainWidth / (childCount - 1)
        } else {
            0
        }
        for (i in 0 until this.childCount) {
            val child = getChildAt(i)

            if (child.id == View.NO_ID) {
                // Laid out at the top-left, one pixel tall, so it can still hold focus and take
                // input without being seen.
                child.layout(0, 0, child.measuredWidth, 1)
                continue
            }
            val lp = child.layoutParams as LayoutParams

            val left = childLeft + lp.leftMargin
            val top = paddingTop + lp.topMargin

            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            childLeft = child.right + space
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event === null) {
            return false
        }
        return when (event.action) {
            // Consuming ACTION_DOWN keeps the rest of the gesture coming to this view.
            MotionEvent.ACTION_DOWN -> {
                showKeyboard()
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

    fun showKeyboard() {
        // Caret to the end, then focus, so showSoftInput targets the focused EditText.
        editText.setSelection(editText.text.length)
        editText.requestFocus()

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    /**
     * These overrides make every child carry MarginLayoutParams, which onMeasure and onLayout cast
     * to.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
        return LayoutParams(lp)
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    class LayoutParams : ViewGroup.MarginLayoutParams {
        constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}
        constructor(width: Int, height: Int) : super(width, height) {}
        constructor(source: ViewGroup.LayoutParams?) : super(source) {}
    }

    interface PassCodeListener {
        fun onPasscodeChanged(passcodeView: PasscodeView, passcode: String)

        fun onPasscodeComplete(passcodeView: PasscodeView, passcode: String)
    }
}
