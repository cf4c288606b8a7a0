/*
 * Exposes a room's id, presenter and view, and injects a ChatRoomFragment.
 */
package xy.ixbero.vvlive.android.ui.chating

interface ChatRoomComponent {

    val presenter: ChatRoomContract.ChatPresenter

    val roomId: String

    val roomView: ChatRoomContract.ChatRoomView

    fun inject(fragment: ChatRoomFragment)
}
