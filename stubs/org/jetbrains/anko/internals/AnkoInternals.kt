// Stand-in for Anko 0.10.x internals (org.jetbrains.anko.internals.AnkoInternals): helpers the DSL stand-in
// uses to make a view in the right context and add it to its parent. Written from the app's callers.
package org.jetbrains.anko.internals

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.ContextThemeWrapper
import org.jetbrains.anko.AnkoContext

object AnkoInternals {
    /** The context wrapped in [theme] (a theme or style resource); unchanged when [theme] is 0. */
    @JvmStatic
    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context =
            if (theme != 0) ContextThemeWrapper(ctx, theme) else ctx

    /** The context new children of [manager] are made in. */
    @JvmStatic
    fun getContext(manager: ViewManager): Context = when (manager) {
        is ViewGroup -> manager.context
        is AnkoContext<*> -> manager.ctx
        else -> throw IllegalArgumentException("$manager is neither a ViewGroup nor an AnkoContext")
    }

    /** Adds [view] to [manager]: a ViewGroup keeps the view's own layout params, an AnkoContext takes it as its root. */
    @JvmStatic
    fun <T : View> addView(manager: ViewManager, view: T) {
        when (manager) {
            is ViewGroup -> manager.addView(view)
            is AnkoContext<*> -> manager.addView(view, null)
            else -> throw IllegalArgumentException("$manager is neither a ViewGroup nor an AnkoContext")
        }
    }

    /** Makes a view of [viewClass] through its (Context) or (Context, AttributeSet) constructor. */
    @JvmStatic
    fun <T : View> initiateView(ctx: Context, viewClass: Class<T>): T {
        try {
            return viewClass.getConstructor(Context::class.java).newInstance(ctx)
        } catch (e: NoSuchMethodException) {
            try {
                return viewClass.getConstructor(Context::class.java, AttributeSet::class.java)
                        .newInstance(ctx, null)
            } catch (e2: NoSuchMethodException) {
                throw IllegalStateException("${viewClass.name} has no (Context) or (Context, AttributeSet) constructor")
            }
        }
    }

    /** Makes a view with [factory] in the (possibly themed) context of [manager], runs [init], then adds it. */
    inline fun <T : View> ankoView(manager: ViewManager, theme: Int, factory: (Context) -> T, init: T.() -> Unit): T {
        val ctx = wrapContextIfNeeded(getContext(manager), theme)
        val view = factory(ctx)
        view.init()
        addView(manager, view)
        return view
    }
}
