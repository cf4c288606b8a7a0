package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.host.ContextHolder
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.enums.Room

interface RoomListContract {
    interface RoomListView : BaseListListener<RoomListPresenter>, ContextHolder {

        fun showLoading()
        /**
         * hasMore tells the view whether another page can follow this list.
         */
        fun showOnlineUsers(onlineUsers: List<Room>, hasMore: Boolean)

        fun showUser(room: Room)
        fun showEmptyState()
        /**
         * A per-user failure carries both a message for display and the original throwable.
         */
        fun showUserError(room: Room, msg: String, err: Throwable?)
        fun hideLoading()
    }

    interface RoomListPresenter : Startable {
        fun isLoading(): Boolean

        fun isStale(): Boolean

        fun isUserBlocked(room: Room): Boolean

        fun setLoading(loading: Boolean)
        fun setUserRole(room: Room, role: String?)
        fun clearUserRole(room: Room, role: String)
        fun refresh()
    }
}
