/*
 * Base class for one pager page: a subclass supplies createView and bind, while the adapter stores
 * the context, the view and the attached flag and calls the optional onAttach and onDetach hooks.
 */
package xy.ixbero.vvlive.android.view.pager

import android.content.Context
import android.view.View
import android.view.ViewGroup

abstract class PageHolder {
    abstract fun createView(container: ViewGroup): View
    abstract fun bind()

    /**
     * lateinit, so getContext and getItemView throw UninitializedPropertyAccessException until the
     * adapter has set them.
     */
    private lateinit var context: Context
    private lateinit var itemView: View
    // Set once the item view has been created
    private var attached = false

    fun setContext(context: Context) {
        this.context = context
    }

    fun getContext() = context

    fun setItemView(itemView: View) {
        this.itemView = itemView
    }

    fun getItemView() = itemView

    fun setAttached(attached: Boolean) {
        this.attached = attached
    }

    fun isAttached() = attached

    /**
     * No-op hooks for subclasses to override around adding and removing the page.
     */
    open fun onAttach() {}

    open fun onDetach() {}
}
