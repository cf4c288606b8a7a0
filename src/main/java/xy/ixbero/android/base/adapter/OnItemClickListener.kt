/*
 * Click callback that receives the item, which may be null, and its position.
 */
package xy.ixbero.android.base.adapter

interface OnItemClickListener<T> {

    fun onItemClick(item: T?, position: Int)
}
