// Stand-in for Anko 0.10.x anko-appcompat-v7 (org.jetbrains.anko.appcompat.v7): builders of the appcompat
// (tinted) CheckedTextView. Written from the app's callers.
package org.jetbrains.anko.appcompat.v7

import android.support.v7.widget.AppCompatCheckedTextView
import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

fun ViewManager.appCompatCheckedTextView(theme: Int = 0, init: AppCompatCheckedTextView.() -> Unit = {}): AppCompatCheckedTextView =
        AnkoInternals.ankoView(this, theme, { AppCompatCheckedTextView(it) }, init)

fun ViewManager.themedTintedCheckedTextView(theme: Int, init: AppCompatCheckedTextView.() -> Unit = {}): AppCompatCheckedTextView =
        AnkoInternals.ankoView(this, theme, { AppCompatCheckedTextView(it) }, init)
