package xy.ixbero.vvlive.android.ui.talent

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.Comment
import xy.ixbero.vvlive.android.model2.ServiceItem

/**
 * The talent passed with loadTalent may be null; only talentId is always given.
 */
interface TalentDetailContract {
    interface TalentView : BaseListListener<TalentPresenter> {
        fun showComments(comments: List<Comment>)
        fun showTalent(talent: ServiceItem)
    }

    interface TalentPresenter : Startable {
        fun loadTalent(talentId: String, talent: ServiceItem?)
    }
}
