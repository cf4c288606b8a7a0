/*
 * Replaces a TextView's text with a copy that has one underline span over its whole length;
 * toString drops any spans already there.
 */
package ixbero.vvlive.android.view

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.TextView

object TextUnderliner {
    /**
     * 为view添加下划线
     */
    fun underline(textView: TextView) {
        val textString = textView.text.toString()
        val content = SpannableString(textString)
        val underlineSpan = UnderlineSpan()
        content.setSpan(underlineSpan, 0, textString.length, 0)
        textView.text = content
    }
}
