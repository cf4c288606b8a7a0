/*
 * Pairs a list view with its post and returns a presenter typed as the list contract.
 */
package xy.ixbero.vvlive.android.ui.flow

import xy.ixbero.vvlive.android.model2.Post

class FlowModel(
        val view: FlowContracts.FlowListView,
        val flow: Post
) {

    fun asPresenter(p: FlowPresenter): FlowContracts.FlowListPresenter {
        return p
    }
}
