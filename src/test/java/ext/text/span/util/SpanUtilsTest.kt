/*
 * Checks that SpanUtils.highlight with the MENTION pattern puts a ForegroundColorSpan of the given
 * colour over each mention, and over nothing else.
 */
package ext.text.span.util

import android.app.Application
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A plain Application: the app's own starts Glide on a background thread that outlives this short test
@Config(application = Application::class)
class SpanUtilsTest {

    @Test
    fun onlyTheMentionsAreColoured() {
        val text = SpannableString("@小鹿 你好 @阿杰")
        // In Kotlin 0xFF2196F3 is a Long literal, so toInt() is needed for the ARGB int; its top
        // bit makes the int negative.
        SpanUtils.highlight(text, SpanUtils.MENTION, 0xFF2196F3.toInt())

        val spans = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
        // Each span is read back as the substring it covers: exactly the two mentions, in text
        // order, and never the text between them.
        assertEquals(listOf("@小鹿", "@阿杰"), spans.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        assertEquals(0xFF2196F3.toInt(), spans[0].foregroundColor)
    }
}
