// Stand-in for Anko 0.10.x view builders (org.jetbrains.anko, anko-sdk): functions on ViewManager (a ViewGroup
// or an AnkoContext) that make a view, run its init block and add it. Only the builders the app calls;
// a `theme` argument is a theme or style resource the view's context is wrapped in. Written from the callers.
package org.jetbrains.anko

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.jetbrains.anko.internals.AnkoInternals

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
        AnkoInternals.ankoView(this, 0, { _LinearLayout(it) }, init)

fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
        AnkoInternals.ankoView(this, 0, { _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, init)

fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}): android.widget.RelativeLayout =
        AnkoInternals.ankoView(this, 0, { _RelativeLayout(it) }, init)

fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit = {}): android.widget.FrameLayout =
        AnkoInternals.ankoView(this, 0, { _FrameLayout(it) }, init)

fun ViewManager.view(init: View.() -> Unit = {}): View =
        AnkoInternals.ankoView(this, 0, { View(it) }, init)

fun ViewManager.textView(theme: Int = 0, init: TextView.() -> Unit = {}): TextView =
        AnkoInternals.ankoView(this, theme, { TextView(it) }, init)

fun ViewManager.themedTextView(theme: Int, init: TextView.() -> Unit = {}): TextView =
        AnkoInternals.ankoView(this, theme, { TextView(it) }, init)

fun ViewManager.themedTextView(text: CharSequence?, theme: Int, init: TextView.() -> Unit = {}): TextView =
        AnkoInternals.ankoView(this, theme, { TextView(it) }) {
            init()
            setText(text)
        }

fun ViewManager.button(init: Button.() -> Unit = {}): Button =
        AnkoInternals.ankoView(this, 0, { Button(it) }, init)

fun ViewManager.button(text: CharSequence?, init: Button.() -> Unit = {}): Button =
        AnkoInternals.ankoView(this, 0, { Button(it) }) {
            init()
            setText(text)
        }

fun ViewManager.themedButton(theme: Int, init: Button.() -> Unit = {}): Button =
        AnkoInternals.ankoView(this, theme, { Button(it) }, init)

fun ViewManager.imageView(init: ImageView.() -> Unit = {}): ImageView =
        AnkoInternals.ankoView(this, 0, { ImageView(it) }, init)

fun ViewManager.imageView(imageResource: Int, init: ImageView.() -> Unit = {}): ImageView =
        AnkoInternals.ankoView(this, 0, { ImageView(it) }) {
            init()
            setImageResource(imageResource)
        }

fun ViewManager.imageButton(init: ImageButton.() -> Unit = {}): ImageButton =
        AnkoInternals.ankoView(this, 0, { ImageButton(it) }, init)

fun ViewManager.themedProgressBar(theme: Int, init: ProgressBar.() -> Unit = {}): ProgressBar =
        AnkoInternals.ankoView(this, theme, { ProgressBar(it) }, init)

fun ViewManager.checkedTextView(theme: Int = 0, init: CheckedTextView.() -> Unit = {}): CheckedTextView =
        AnkoInternals.ankoView(this, theme, { CheckedTextView(it) }, init)

fun ViewManager.themedCheckedTextView(theme: Int, init: CheckedTextView.() -> Unit = {}): CheckedTextView =
        AnkoInternals.ankoView(this, theme, { CheckedTextView(it) }, init)

/** Inflates [layoutId] (with this ViewGroup as the parent its layout params come from) and adds the result. */
@Suppress("UNCHECKED_CAST")
fun <T : View> ViewManager.include(layoutId: Int, init: T.() -> Unit = {}): T =
        AnkoInternals.ankoView(this, 0, { ctx ->
            LayoutInflater.from(ctx).inflate(layoutId, this as? ViewGroup, false) as T
        }, init)
