/*
 * Declares injection of dependencies into a RoomOnlineUsersFragment.
 */
package xy.ixbero.vvlive.android.ui.chating

interface OnlineUsersInjector {
    fun inject(fragment: RoomOnlineUsersFragment)
}
