/*
 * Base RecyclerView adapter that keeps its items in a nullable mutable list and follows each
 * change to that list with the matching RecyclerView notification, so subclasses only create and
 * bind holders. A null list counts as zero items. While the list is null, addItem and insertItem
 * do nothing, whereas addItems, insertItems and insertItemsAt build a new list from the data they
 * are given.
 */
package xy.ixbero.android.base.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater

/**
 * A caller's ArrayList is shared (kept as the adapter's list); any other list is copied.
 */
abstract class BaseRecyclerAdapter<T, Holder : RecyclerView.ViewHolder>(context: Context, items: List<T>?) : RecyclerView.Adapter<Holder>() {
    val context: Context
    var items: MutableList<T>?
        private set
    val inflater: LayoutInflater

    init {
        this.context = context
        // A null argument leaves the list null until setItems, addItems, insertItems or
        // insertItemsAt supplies one.
        this.items = items?.let { it as? ArrayList<T> ?: it.toMutableList() }
        this.inflater = LayoutInflater.from(context)
    }

    override fun getItemCount(): Int {
        return if (items == null) 0 else items!!.size
    }

    val isEmpty: Boolean
        get() = itemCount == 0

    /**
     * Positions outside 0 until size return null instead of throwing.
     */
    fun getItem(position: Int): T? {
        return if (items != null && position >= 0 && position < items!!.size) items!![position] else null
    }

    open fun setItems(items: List<T>?) {
        // List equality decides here, so a different list with the same elements keeps the current
        // one; the whole view is refreshed either way.
        if (this.items != items) {

            if (this.items != null) {
                // Because an ArrayList passed in is kept rather than copied, emptying it here also
                // empties the caller's list.
                this.items!!.clear()
                this.items = null
            }
            this.items = items?.let { it as? ArrayList<T> ?: it.toMutableList() }
        }
        notifyDataSetChanged()
    }


    open fun addItem(item: T) {
        if (items != null) {
            items!!.add(item)
            notifyItemInserted(items!!.size - 1)
        }

    }

    open fun insertItem(position: Int, item: T) {
        if (items != null) {
            // There is no bounds check, so a position below 0 or above size throws from add.
            items!!.add(position, item)
            notifyItemInserted(position)
        }
    }

    open fun addItems(data: List<T>) {
        if (items != null) {
            val start = items!!.size
            items!!.addAll(data)
            notifyItemRangeInserted(start, data.size)
        } else {
            // Unlike the constructor, this path always copies the data.
            items = data.toMutableList()
            notifyItemRangeInserted(0, items?.size ?: 0)
        }
    }

    open fun insertItems(position: Int, data: List<T>) {
        var position = position
        if (items != null) {
            // Positions past the end are clamped to an append, e.g. with 3 items and position 7
            // the data lands at index 3 and indices 3 onward are notified.
            if (position >= items!!.size) {
                position = items!!.size
                items!!.addAll(data)
            } else {
                items!!.addAll(position, data)
            }
            notifyItemRangeInserted(position, data.size)
        } else {
            items = data.toMutableList()
            notifyItemRangeInserted(0, items?.size ?: 0)
        }
    }

    /**
     * Unlike insertItems there is no clamping, so a position above the size throws from addAll.
     */
    fun insertItemsAt(position: Int, data: List<T>) {
        if (items != null) {
            items!!.addAll(position, data)
            notifyItemRangeInserted(position, data.size)
        } else {
            items = data.toMutableList()
            notifyItemRangeInserted(0, items?.size ?: 0)
        }
    }

    /**
     * Out-of-range positions return null and send no notification.
     */
    open fun removeItem(position: Int): T? {
        val item: T?
        if (items != null && position >= 0 && position < items!!.size) {
            item = items!![position]
            items!!.removeAt(position)
            notifyItemRemoved(position)
        } else {
            item = null
        }
        return item
    }

    /**
     * The list object is kept, only emptied, so later single-item adds still work.
     */
    open fun clear() {
        if (items != null) {
            items!!.clear()
        }
        notifyDataSetChanged()
    }


}
