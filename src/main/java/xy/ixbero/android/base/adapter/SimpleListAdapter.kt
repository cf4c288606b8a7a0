/*
 * ListView adapter base that uses the given list as is, without copying it, for count and item
 * lookups. A null list counts as zero items, and out-of-range lookups return null. Subclasses
 * still have to supply getView and getItemId.
 */
package xy.ixbero.android.base.adapter

import android.content.Context
import android.view.LayoutInflater
import android.widget.BaseAdapter

abstract class SimpleListAdapter<T>(context: Context, private val items: List<T>?) : BaseAdapter() {

    val context: Context
    private val inflater: LayoutInflater

    init {
        this.context = context
        this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    }


    override fun getCount(): Int {
        return if (items == null) 0 else items.size
    }

    override fun getItem(position: Int): T? {
        return if (items != null && position >= 0 && position < items.size) items[position] else null
    }

}
