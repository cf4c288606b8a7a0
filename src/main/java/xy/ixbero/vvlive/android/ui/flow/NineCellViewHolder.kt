/*
 * Shows a multi-image flow item in a NineCellLayout that shares the holder's Glide instance, and
 * passes cell taps, with their position, to the holder's click listener.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.view.View
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ui.flow.FlowingContract.FlowItem

open class NineCellViewHolder(itemView: View) : FlowViewHolder2(itemView), NineCellLayout.OnItemClickListener {

    private val cellLayout: NineCellLayout = itemView.findViewById(R.id.nine_cell)

    init {
        cellLayout.provider.glide = glide
        cellLayout.onItemClickListener = this
    }

    override fun bind(item: FlowItem, position: Int) {
        val flow = item.flow ?: return
        bindFlow(flow)
        // The preview URL list is built once and stored in item.payload, so later binds reuse it.
        // The first bind needs flow.images to be non-null.
        val data = (item.payload ?: run {
            flow.images!!.map { it.displayPreview }.apply { item.payload = this }
        }) as List<String>?
        cellLayout.setImages(data)
    }

    override fun onItemClick(view: View, pos: Int) {
        clickListener?.onItemClick(this, view, pos)
    }

    override fun onShown() {
        super.onShown()
        cellLayout.setImages(null)
    }

}
