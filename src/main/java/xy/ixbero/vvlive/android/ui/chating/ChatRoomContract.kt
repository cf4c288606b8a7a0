package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.host.ContextHolder
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.User

/**
 * Groups the view and presenter interfaces for a list screen whose items are User values.
 */
class ChatRoomContract {

    interface View2 : BaseListListener<Presenter>, ContextHolder {
        fun showRoomList(v: List<User>, clear: Boolean)
    }

    interface Presenter : Startable {
        fun loadRoomList(loadMore: Boolean)
        fun isLoading(): Boolean
    }

}
