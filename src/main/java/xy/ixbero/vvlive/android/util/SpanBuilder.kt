/*
 * Builds styled text by appending plain, bold or colored pieces, then applies the recorded style
 * ranges in build.
 */
package xy.ixbero.vvlive.android.util

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

class SpanBuilder {
    private val builder = StringBuilder()
    private val spans: ArrayList<Triple<Any, Int, Int>> = ArrayList()

    fun append(text: CharSequence) {
        builder.append(text)
    }

    fun appendBold(text: CharSequence) {
        // The range is taken before appending. Example: after "ab", appendBold("cd") records 2 to
        // 4, with the end exclusive.
        spans.add(Triple(StyleSpan(Typeface.BOLD), builder.length, builder.length + text.length))
        builder.append(text)
    }

    fun appendColored(color: Int, text: CharSequence) {
        spans.add(Triple(ForegroundColorSpan(color), builder.length, builder.length + text.length))
        builder.append(text)
    }

    fun build(): CharSequence {
        val string = SpannableString(builder.toString())
        for ((span, start, end) in spans) {
            // EXCLUSIVE_EXCLUSIVE keeps a span from growing if text is later inserted at its
            // edges.
            string.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return string
    }
}
