/*
 * Declares what a post feed's presenter and its view offer each other: the presenter starts,
 * loads, filters and likes posts, and the view shows a list of posts, one post at a position, and
 * filter choices.
 */
package xy.ixbero.vvlive.android.ui.flow

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.Moment
import xy.ixbero.vvlive.android.model2.Post

interface FlowingContract {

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

    interface FlowPresenter : Startable {
        fun togglePostLike(flow: Post, position: Int)

        /**
         * keyword and tagName are nullable, while type is always given.
         */
        fun updateFilter(type: String, keyword: String?, tagName: String?)

        val isLoading: Boolean

        fun load(refreshing: Boolean)
    }

    interface FlowView : BaseListListener<FlowPresenter>, FlowFilterFragment.OnFilterSelectedListener {
        /**
         * The two flags state how the posts join those already shown.
         */
        fun showFlows(flows: List<Post>, prepend: Boolean, replace: Boolean)

        fun showFlowItem(flow: Post, position: Int)
    }

}
