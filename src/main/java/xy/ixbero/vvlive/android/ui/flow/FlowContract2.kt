package xy.ixbero.vvlive.android.ui.flow

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.Consumer
import xy.ixbero.vvlive.android.model2.Moment
import xy.ixbero.vvlive.android.model2.Post

interface FlowContract2 {

    /**
     * Holds exactly one of flow or comment, set by the constructor that was used. The other one is
     * always null.
     */
    class FlowItem {
        val flow: Post?
        val comment: Moment?
        var payload: Any? = null

        constructor(flow: Post) {
            this.flow = flow
            this.comment = null
        }

        constructor(comment: Moment) {
            this.flow = null
            this.comment = comment
        }
    }

    interface FlowView : Startable {
        fun showFlowItem(flow: Post, position: Int)

        fun showMessage(title: String?, message: String?, actionText: String?)

        val layoutId: Boolean

        fun setRefreshing2(refreshing: Boolean)
    }

    interface FlowPresenter : Consumer<FlowView>, FlowFilterFragment.OnFilterSelectedListener {
        fun showFlows(flows: List<Post>, reset: Boolean, hasMore: Boolean)

        fun showFlowItem(flow: Post, position: Int)
    }

}
