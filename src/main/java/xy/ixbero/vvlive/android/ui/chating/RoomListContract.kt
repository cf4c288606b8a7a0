package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.host.ContextHolder
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.enums.Room

interface RoomListContract {
    interface RoomListView : BaseListListener<RoomListPresenter>, ContextHolder {

        fun showLoading()
        /**
         * refresh is true for a first page, which replaces the rooms shown; otherwise they follow.
         */
        fun showRooms(rooms: List<Room>, refresh: Boolean)

        fun showPasscodeDialog(room: Room)
        fun showPasscodeChecking()
        /**
         * The checked passcode comes back with the error, null when the passcode was accepted.
         */
        fun showPasscodeResult(room: Room, passcode: String, error: Throwable?)
        fun hideLoading()
    }

    interface RoomListPresenter : Startable {
        fun isLoading(): Boolean

        fun isStale(): Boolean

        fun isInOtherRoom(room: Room): Boolean

        fun loadRooms(refresh: Boolean)
        fun enterRoom(room: Room, passcode: String?)
        fun checkPasscode(room: Room, passcode: String)
        fun enterRandomRoom()
    }
}
