/*
 * Pairs a comment-list view with a presenter that loads comments in pages; showData gets each page
 * plus the refresh flag its load began with.
 */
package xy.ixbero.vvlive.android.ui.talent

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.Comment

interface TalentListContract {
    interface View2 : BaseListListener<Presenter> {
        fun showData(comments: List<Comment>, fresh: Boolean)
    }

    interface Presenter : Startable {
        fun loadData(fresh: Boolean)
        fun isLoading(): Boolean
    }
}
