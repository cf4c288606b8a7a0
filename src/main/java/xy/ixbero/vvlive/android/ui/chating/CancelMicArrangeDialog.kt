/*
 * Reuses the base mic arrange dialog, gives its cancel button its own label and hides every row's
 * action button.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.view.View

class CancelMicArrangeDialog: BaseMicArrangeDialog() {

	override fun onViewInflated(inflated: View) {
		super.onViewInflated(inflated)
		cancel.text = "取消排麦"
	}

	override fun bindItem(vh: MicViewHolder, position: Int, item: MicItem) {
		super.bindItem(vh, position, item)
		vh.actionButton.visibility = View.GONE
	}
}
