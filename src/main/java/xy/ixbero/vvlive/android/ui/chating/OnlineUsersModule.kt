/*
 * Supplies View2 and binds OnlineUserListPresenter as ChatRoomContract's Presenter.
 */
package xy.ixbero.vvlive.android.ui.chating

class OnlineUsersModule(val view: ChatRoomContract.View2) {

    fun toPresenter(p: OnlineUserListPresenter): ChatRoomContract.Presenter = p
}
