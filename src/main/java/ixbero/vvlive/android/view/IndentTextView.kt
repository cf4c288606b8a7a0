/*
 * A TextView that gives the first line of its text a leading margin of indentSize pixels, set here
 * by IndentGoneLayout. Every setText call is routed through setRawText, which wraps the text in an
 * IndentSpannableString that holds at most one LeadingMarginSpan and attaches the current indent
 * span to it. Changing indentSize marks the span dirty and, while attached to a window, reapplies
 * the stored rawText either at once or by posting this view as a Runnable.
 */
package ixbero.vvlive.android.view

import android.content.Context
import android.os.Build
import android.os.Looper
import android.support.v4.view.ViewCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.util.AttributeSet
import android.widget.TextView
import xy.ixbero.vvlive.android.util.SpanBuilder

class IndentTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : TextView(context, attrs, defStyle), Runnable {
    private var indentSpan: LeadingMarginSpan? = null

    private var dirty: Boolean = true
    private var rawText: CharSequence? = text

    var indentSize: Int = 0
        set(value) {
            // Negative values clamp to 0, and an unchanged value returns early so the text is not
            // rebuilt.
            val v = if (value > 0) value else 0
            if (field == v) {
                return
            }
            field = v
            dirty = true
            scheduleRun()
        }

    /**
     * Keeps track of the single LeadingMarginSpan it carries; setting a new one removes the old
     * one first, so reapplying the text never stacks margins.
     */
    private class IndentSpannableString(source: CharSequence) : SpannableString(source) {
        companion object {
            fun wrap(charSequence: CharSequence): IndentSpannableString {
                if (charSequence is IndentSpannableString) {
                    return charSequence
                }

                return IndentSpannableString(charSequence)
            }
        }

        private var indentSpan: LeadingMarginSpan? = null

        init {
            // Picks up a LeadingMarginSpan already present in the copied source; if there are
            // several, the last one found is tracked.
            getSpans(0, length, Any::class.java)?.forEach {
                if (it is LeadingMarginSpan) {
                    indentSpan = it
                }
            }
        }

        override fun setSpan(what: Any?, start: Int, end: Int, flags: Int) {
            // Setting the same span object again is ignored, so reapplying unchanged text leaves
            // it as it is.
            if (indentSpan == what) {
                return
            }

            if (what is LeadingMarginSpan) {
                if (indentSpan != null) {
                    this.removeSpan(indentSpan)
                }

                indentSpan = what
            }

            super.setSpan(what, start, end, flags)
        }

        fun clearIndentSpan() {
            if (indentSpan != null) {
                this.removeSpan(indentSpan)
            }

            indentSpan = null
        }
    }

    fun setRawText(value: CharSequence?) {
        if (value == null) {
            rawText = null
            super.setText(null, TextView.BufferType.NORMAL)
            return
        }

        if (dirty) {
            // A new span is built only after indentSize changed; otherwise the same object is
            // reused. Standard(48, 0) indents the first line by 48 and later lines by 0.
            indentSpan = LeadingMarginSpan.Standard(indentSize, 0)
            dirty = false
        }

        val sp = indentSpan
        // Without a span the text is shown as given, with any indent span it already carried
        // removed.
        if (sp == null) {
            rawText = value
            if (value is IndentSpannableString) {
                value.clearIndentSpan()
            }
            super.setText(value, TextView.BufferType.NORMAL)
            return
        }

        val spanned = IndentSpannableString.wrap(value)
        // An indent of 0 leaves the wrapped text with no margin span at all.
        if (indentSize <= 0) {
            spanned.clearIndentSpan()
        } else {
            spanned.setSpan(sp, 0, spanned.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }

        // The wrapped text is stored so that run() can reapply it when the indent changes.
        rawText = spanned
        super.setText(spanned, TextView.BufferType.NORMAL)
    }

    private fun scheduleRun() {
        if (ViewCompat.isAttachedToWindow(this)) {
            // A thread with a Looper applies the change directly; otherwise the work is posted to
            // the view's own thread.
            if (Looper.myLooper() != null) {
                run()
            } else {
                post(this)
            }
        }
    }

    override fun run() {
        setRawText(rawText)
    }

    // all text goes through setRawText so the indent span is applied
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        setRawText(text)
    }

    /**
     * The lambda fills a new SpanBuilder, and the built result goes through the same indent
     * handling as setText.
     */
    fun buildText(builder: (spanBuilder: SpanBuilder) -> Unit) {
        val spans = SpanBuilder()
        builder(spans)
        setRawText(spans.build())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (Build.VERSION.SDK_INT < 21) {
        }
    }

}
