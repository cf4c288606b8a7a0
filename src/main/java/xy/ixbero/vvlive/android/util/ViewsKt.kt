/*
 * View helpers for animating layout changes, bolding a TextView, and setting styled text through a
 * SpanBuilder block.
 */
package xy.ixbero.vvlive.android.util

import android.graphics.Typeface
import android.support.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

fun View.animateLayout() {
    // Uses the view itself if it is a ViewGroup, otherwise its parent. Does nothing if neither is
    // one.
    val parent = this as? ViewGroup ?: this.parent as? ViewGroup
    if (parent != null) TransitionManager.beginDelayedTransition(parent)
}

fun TextView.setBold() {
    setTypeface(typeface, Typeface.BOLD)
}

fun TextView.setRichText(build: SpanBuilder.() -> Unit) {
    val builder = SpanBuilder()
    build(builder)
    text = builder.build()
}
