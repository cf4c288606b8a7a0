/*
 * Extends the view click listener with a per-row callback that carries the row's holder, clicked
 * view and position.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.view.View

interface FlowItemClickListener : View.OnClickListener {
    fun onItemClick(holder: FlowViewHolder2, v: View, position: Int)
}
