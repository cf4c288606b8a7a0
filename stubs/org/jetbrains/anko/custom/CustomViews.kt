// Stand-in for Anko 0.10.x custom views (org.jetbrains.anko.custom, anko-commons): customView<T> makes any
// View class through its (Context) or (Context, AttributeSet) constructor inside the DSL. Written from the callers.
package org.jetbrains.anko.custom

import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

/** Makes a [T] in this manager's context (wrapped in [theme] if not 0), runs [init] and adds it. */
inline fun <reified T : View> ViewManager.customView(theme: Int = 0, init: T.() -> Unit = {}): T =
        AnkoInternals.ankoView(this, theme, { ctx -> AnkoInternals.initiateView(ctx, T::class.java) }, init)
