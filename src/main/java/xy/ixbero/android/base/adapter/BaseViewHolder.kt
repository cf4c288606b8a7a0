/*
 * Base for view holders whose subclasses fill the view from one item and its position.
 */
package xy.ixbero.android.base.adapter

import android.support.v7.widget.RecyclerView
import android.view.View

 abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
     abstract fun bind(item: T, position: Int)
 }
