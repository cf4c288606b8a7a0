/*
 * Bottom-sheet dialog with two buttons for the selected seat: one for its open state and one for
 * its mute state. onViewInflated binds the lateinit buttons and routes their clicks to onClick, so
 * it must run before onActivityCreated, which sets each button's visibility and label from room.
 * onClick reports the request through MicArrangeListener and then dismisses.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.os.Bundle
import android.view.View
import android.widget.Button
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.enums.Seat

class ArrangeMicDialog : BaseMicArrangeDialog() {

    init {
        // Set in the constructor so the style is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_CustomDialog_InApp_BottomSheet)

    }

    private lateinit var micCtrl: Button
    private lateinit var micMuteCtrl: Button


    override val layoutId: Int
        get() = R.layout.layout_chat_room_arrange_mic_host

    override fun onViewInflated(root: View) {
        super.onViewInflated(root)

        micCtrl = root.findViewById(R.id.mic_ctrl)
        micMuteCtrl = root.findViewById(R.id.mic_mute_ctrl)

        micCtrl.setOnClickListener(this)
        micMuteCtrl.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v == micCtrl) {
            room?.let {
                // With state BEAN and the seat unmuted this sends (index, true, true); in any
                // other state open is false, while mute still comes from isUnmuted().
                val open = it.state == Seat.SeatState.BEAN
                val mute = it.isUnmuted()

                // 上麦 or 下麦
                (listener as? MicArrangeListener)?.onMicStateChanged(
                        it.getIndex(), open, mute)
            }

            // Dismissal happens even when no seat is selected or the listener is not a
            // MicArrangeListener.
            dismissAllowingStateLoss()

        } else if (v == micMuteCtrl) {
            room?.let {
                // Here open is the inverse of the mic button's value and the mute flag is negated,
                // so state BEAN and unmuted sends (index, false, false).
                val open = it.state != Seat.SeatState.BEAN
                val mute = it.isUnmuted()

                // 禁麦
                (listener as? MicArrangeListener)?.onMicStateChanged(
                        it.getIndex(), open, !mute)

            }
            dismissAllowingStateLoss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        room?.let { h ->
            // 8 号麦位不显示上下麦按钮
            if (h.getIndex() != 8) {
                micCtrl.visibility = View.VISIBLE

                if (h.state == Seat.SeatState.BEAN) {
                    // 展示上麦
                    micCtrl.text = getString(R.string.btn_open_mic)
                } else {
                    // 展示禁麦
                    micCtrl.text = getString(R.string.btn_forbid_mic)
                }
            } else {
                micCtrl.visibility = View.GONE
            }

            micMuteCtrl.visibility = View.VISIBLE

            // isMicUnmuted=true --> 显示 btn_mute_mic，否则显示 btn_articulate_mic
            if (h.isUnmuted()) {
                micMuteCtrl.text = getString(R.string.btn_mute_mic)
            } else {
                micMuteCtrl.text = getString(R.string.btn_articulate_mic)
            }

        } ?: run {
            // 没有选中麦位时隐藏按钮
            micCtrl.visibility = View.GONE
            micMuteCtrl.visibility = View.GONE
        }

        val micList = micList
        // The local copy lets micList be smart-cast after the null check. Cancel is hidden only
        // when a seat is selected and the list is null or empty, including when no seat is
        // selected, it is shown.
        if (room != null && (micList == null || micList.isEmpty())) {

            // 选中了麦位且麦列表为空时隐藏取消按钮
            cancel.visibility = View.GONE
        } else {
            cancel.visibility = View.VISIBLE
        }
    }

    interface MicArrangeListener : BaseMicArrangeDialog.MicActionListener {
        fun onMicStateChanged(micIndex: Int, open: Boolean, mute: Boolean)
    }
}
