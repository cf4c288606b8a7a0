/*
 * Host-side mic seat handling: while arranging is on, unauthorized actions, seat info and
 * closed-seat taps become bottom-sheet menus and mic status requests to the chat presenter; while
 * it is off, those three callbacks defer to MicSeatPresenter. Arranging is switched only through
 * onCountChanged. Every mic change ends in changeMicStatus with a seat id, a status flag and a
 * muted flag, and a seat index that finds no seat sends nothing.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.view.View
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.Seat
import xy.ixbero.vvlive.android.view.chat.SeatView

class HostMicPresenter(chatRoomView: ChatRoomFragment, chatRoomPresenter: ChatRoomContract.ChatPresenter) :
    MicSeatPresenter(chatRoomView, chatRoomPresenter), ArrangeMicDialog.MicArrangeListener {
    /**
     * True only while onCountChanged last reported a count of exactly 1; it gates
     * onUnauthorizedAction, onSeatInfo and onSeatClosed.
     */
    private var arranging = false
    /**
     * Created on first use and then reused, so the isAdded check in onSeatInfo keeps the same
     * dialog from being shown twice.
     */
    private val hostArrangeFragment: ArrangeMicDialog by lazy {
            ArrangeMicDialog()
    }

    private fun setArranging(arranging: Boolean) {
        if (this.arranging != arranging) {
            this.arranging = arranging
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After the default handling, the more panel is hidden and the mic background switcher
        // returns to state 0.
        roomView.more.visibility = View.GONE
        roomView.micBgSwitcher.setState(0)
    }

    override fun onItemAction(actionId: Int, type: Int): Boolean {
        // Reports every item action as handled without acting on it.
        return true
    }

    override fun onUnauthorizedAction(actionId: Int, user: User, seatIndex: Int) {
        if (!arranging) {
            super.onUnauthorizedAction(actionId, user, seatIndex)
            return
        }
        when (actionId) {
            R.id.kick_room -> chatRoomPresenter.kickUser(user)
            // Closes the mic (status 0) but keeps the current muted flag, using 1 when the seat
            // has no mic.
            R.id.forbid_mic -> {
                val seat = roomView.findSeatByIndex(seatIndex)
                if (seat != null) {
                    chatRoomPresenter.changeMicStatus(
                        seat.getId(),
                        0,
                        seat.mic?.muted ?: 1
                    )
                }
            }
            // Keeps the status and flips the muted flag: an unmuted seat is sent 1, a muted one 0;
            // status defaults to 1 when the seat has no mic.
            R.id.mute_mic -> {
                val seat = roomView.findSeatByIndex(seatIndex)
                if (seat != null) {
                    chatRoomPresenter.changeMicStatus(
                        seat.getId(),
                        seat.mic?.status ?: 1,
                        if (seat.isUnmuted()) 1 else 0
                    )
                }
            }
            R.id.kick_mic -> {
                val seat = roomView.findSeatByIndex(seatIndex)
                if (seat != null) {
                    chatRoomPresenter.kickMic(user, seat.getId())
                }
            }
        }
    }

    override fun onSeatInfo(seat: Seat) {
        if (!arranging) {
            super.onSeatInfo(seat)
            return
        }
        val users: MutableList<User> = ArrayList()
        val fragment = hostArrangeFragment
        if (!fragment.isAdded) {
            // The item list handed over is empty here; the seat and this presenter, as listener,
            // go along with it.
            fragment.setMicData(users.map { BaseMicArrangeDialog.MicItem(it) }, seat, this)
            val activity = roomView.activity
            // Without an attached activity the dialog is not shown.
            if (activity != null) {
                fragment.show(activity.supportFragmentManager, "arrange")
            }
        }
    }

    override fun onSeatClosed(user: User, seatView: SeatView?, seat: Seat?) {
        if (!arranging) {
            super.onSeatClosed(user, seatView, seat)
            return
        }
        if (seat != null) {
            // Seat 8 only offers the mute toggle
            if (seat.getIndex() == 8) {
                showSeatMenu(user, seatView, seat)
            } else {
                val openMic = if (seat.state == Seat.SeatState.BEAN) roomView.getString(R.string.btn_open_mic) else roomView.getString(
                    R.string.btn_forbid_mic
                )
                val muted = if (seat.isUnmuted()) roomView.getString(R.string.btn_mute_mic) else roomView.getString(
                    R.string.btn_articulate_mic
                )
                // With the mic already on, the take-seat entry is dropped and the tapped position
                // is shifted by one, so option 0 still reaches action 1 (open or forbid) and
                // option 1 reaches action 2 (mute toggle).
                if (!chatRoomPresenter.isMicOn()) {
                    roomView.showBottomOptions(arrayOf("确认上麦", openMic, muted)) { applySeatAction(it, seat, user, seatView) }
                } else {
                    roomView.showBottomOptions(arrayOf(openMic, muted)) { applySeatAction(it + 1, seat, user, seatView) }
                }
            }
        } else {
            // With no seat, the tap falls back to applying for one.
            applyForSeat(user, seatView)
        }
    }

    private fun showSeatMenu(user: User, seatView: SeatView?, seat: Seat) {
        val muted = if (seat.isUnmuted()) roomView.getString(R.string.btn_mute_mic) else roomView.getString(
            R.string.btn_articulate_mic
        )
        when {
            !chatRoomPresenter.isMicOn() -> {
                roomView.showBottomOptions(arrayOf("确认上麦", muted)) { which: Int ->
                    when (which) {
                        0 -> {
                            pendingTarget = seat
                            chatRoomPresenter.takeSeat(user, seatView, seat)
                        }
                        // Flips the mute state and passes open as true unless the seat is in BEAN
                        // state.
                        1 -> onMicStateChanged(seat.getIndex(), seat.state != Seat.SeatState.BEAN, !seat.isUnmuted())
                    }
                }
            }
            else -> {
                roomView.showBottomOptions(arrayOf(muted)) { which: Int ->
                    when (which) {
                        0 -> onMicStateChanged(seat.getIndex(), seat.state != Seat.SeatState.BEAN, !seat.isUnmuted())
                    }
                }
            }
        }
    }

    private fun applySeatAction(which: Int, seat: Seat, user: User, seatView: SeatView?) {
        when (which) {
            0 -> {
                pendingTarget = seat
                chatRoomPresenter.takeSeat(user, seatView, seat)
            }
            // Opens the mic when the seat is in BEAN state, matching the btn_open_mic label chosen
            // in onSeatClosed, and keeps the current mute state.
            1 -> onMicStateChanged(seat.getIndex(), seat.state == Seat.SeatState.BEAN, seat.isUnmuted())
            2 -> onMicStateChanged(seat.getIndex(), seat.state != Seat.SeatState.BEAN, !seat.isUnmuted())
        }
    }

    /**
     * Turns the flags into the presenter's pair: open gives status 1, and muted is the inverse of
     * unmuted, so open=true with unmuted=false sends (id, 1, 1).
     */
    override fun onMicStateChanged(index: Int, open: Boolean, unmuted: Boolean) {
        val seat = roomView.findSeatByIndex(index)
        if (seat != null) {
            chatRoomPresenter.changeMicStatus(
                seat.getId(),
                if (open) 1 else 0,
                if (unmuted) 0 else 1
            )
        }
    }

    override fun onCountChanged(count: Int) {
        // A count of exactly 1 turns arranging on; 0, 2 or any other count turns it off.
        setArranging(count == 1)
    }
}
