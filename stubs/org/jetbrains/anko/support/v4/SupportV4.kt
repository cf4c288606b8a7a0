// Stand-in for Anko 0.10.x anko-support-v4 (org.jetbrains.anko.support.v4): Fragment.UI and the viewPager and
// nestedScrollView builders. Written from the app's callers.
package org.jetbrains.anko.support.v4

import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.internals.AnkoInternals

/** Builds views in the fragment's activity, with the fragment as owner, not attached anywhere. */
fun Fragment.UI(init: AnkoContext<Fragment>.() -> Unit): AnkoContext<Fragment> {
    val activity = activity ?: throw IllegalStateException("Fragment $this is not attached to an activity")
    return AnkoContextImpl(activity, this, false).apply(init)
}

fun ViewManager.viewPager(init: ViewPager.() -> Unit = {}): ViewPager =
        AnkoInternals.ankoView(this, 0, { ViewPager(it) }, init)

fun ViewManager.nestedScrollView(init: NestedScrollView.() -> Unit = {}): NestedScrollView =
        AnkoInternals.ankoView(this, 0, { NestedScrollView(it) }, init)
