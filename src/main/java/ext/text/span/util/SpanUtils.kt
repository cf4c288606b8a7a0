package ext.text.span.util

import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import java.util.regex.Pattern

/**
 * Colours parts of a text in place (FlowPresenter: the "@name" mentions of a comment).
 */
object SpanUtils {

    /** "@" followed by the name, up to the next blank or "@". */
    val MENTION: Pattern = Pattern.compile("@[^\\s@]+")

    /**
     * Every match of pattern in text gets a ForegroundColorSpan of color.
     */
    fun highlight(text: Spannable, pattern: Pattern, color: Int) {
        val matcher = pattern.matcher(text)
        while (matcher.find()) {
            text.setSpan(ForegroundColorSpan(color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
