package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.Seat
import xy.ixbero.vvlive.android.view.chat.SeatView

/**
 * Also a ChatCallbacks, so implementers must handle every chat callback as well.
 */
interface ChatRoomListener: ChatContract.ChatCallbacks {

    /**
     * View call back for Back pressed
     */
    fun onBackPressed()

    fun onRoomClosed()

    /**
     * View call back for showing keyboard
     */
    fun onShowKeyboard()

    fun onHideKeyboard()

    /**
     * Scrolls to the bottom of the message list
     */
    fun onScrollBottom()

    /**
     * Notify view if messages have changed
     */
    fun onMessagesChanged()

    fun onSeatInfo(user: Seat?)

    /**
     * Opening and closing pass the user, its SeatView and the Seat together.
     */
    fun onSeatOpened(user: User, seat: SeatView, seatId: Seat)

    fun onSeatClosed(user: User, seat: SeatView, seatId: Seat)

    fun onSeatCountChanged(count: Int)

}
