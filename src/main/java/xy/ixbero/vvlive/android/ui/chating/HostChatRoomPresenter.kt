/*
 * Handles the room owner's actions in a chat room. Menu picks, seat taps and per-member actions
 * become calls on the chat presenter, or screens and dialogs on the room fragment. Room settings
 * and the admin list open as new activities, after their inputs are put into the shared
 * ObjectCache. One lazily built ArrangeMicDialog is reused both for the list of seated members and
 * for a single seat, and it is shown only while not already added. A tap on the owner's own seat,
 * or one arriving through onSeatClosed, never seats the owner; it only logs or opens that dialog.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.Seat
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.util.SpanBuilder
import xy.ixbero.vvlive.android.view.chat.SeatView

/**
 * 主持房间操作
 */
class HostChatRoomPresenter(chatRoomView: ChatRoomFragment,
                            chatRoomPresenter: ChatRoomContract.ChatPresenter) : MicSeatPresenter(chatRoomView, chatRoomPresenter), ArrangeMicDialog.MicArrangeListener {

    private val hostArrangeFragment by lazy {
        ArrangeMicDialog()
    }

    //房间设置菜单
    override fun onMessagesChanged() {
        // Only the first entry depends on the lock state, so index 0 means unlock when the room is
        // locked and lock otherwise. Indices 1 to 3 are fixed.
        val menuTitles = arrayOf(if (chatPresenter.getRoom().isLocked()) {
            "房间解锁"
        } else {
            "房间上锁"
        }, "修改房间信息", "修改房间公告", "设置管理员")

        roomView.showBottomOptions(menuTitles) {
            when (it) {
                // The lock state is read again at click time rather than reused from the title, so
                // the action always matches the current state.
                0 -> if (!chatPresenter.getRoom().isLocked()) {

                    roomView.showPasscodeSetting()
                } else {
                    chatPresenter.setPasscode("") //房间解锁
                }


                //点击设置跳转，ChatRoom传入
                1 -> {
                    val fragment = roomView
                    val cache = ObjectCache.getInstance()
                    // Room and sequence go into the shared cache before the launch, because the
                    // intent carries only the page number. Options 1 and 2 differ only in
                    // showPage, which is 2 and 1 respectively.
                    cache.put("chatRoom", chatPresenter.getRoom())
                    cache.put("chatSeq", chatPresenter.getSeq())
                    fragment.startActivity(Intent(fragment.activity, RoomSettingActivity::class.java).putExtra("showPage", 2))
                }
                2 -> {
                    val fragment = roomView
                    val cache = ObjectCache.getInstance()
                    cache.put("chatRoom", chatPresenter.getRoom())
                    cache.put("chatSeq", chatPresenter.getSeq())
                    fragment.startActivity(Intent(fragment.activity, RoomSettingActivity::class.java).putExtra("showPage", 1))
                }


                //跳转管理员列表
                3 -> {
                    val fragment = roomView
                    val cache = ObjectCache.getInstance()
                    //传入 ChatRoomActivity 的 component
                    cache.put("diComp", (fragment.hostAct as ChatRoomActivity).get())
                    fragment.startActivity(Intent(fragment.activity, AdminActivity::class.java))
                }
            }
        }
    }


    //房主点自己的麦位时只记日志
    override fun onSeatOpened(user: User, targetView: SeatView?, seat: Seat?) {
        // Compares against the signed-in user; any other user falls through to the base seat
        // handling.
        if (user == UserManager.instance.user) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("房主不用点自已")
            }
        } else {
            super.onSeatOpened(user, targetView, seat)
        }
    }

    override fun onUnauthorizedAction(action: Int, user: User, index: Int) {
        when (action) {
            //踢麦
            R.id.kick_mic -> {
                val seatView = roomView.findSeatByIndex(index)
                if (seatView != null) {
                    // If no seat view has this index, the action is dropped without notice.
                    chatPresenter.kickMic(user, seatView.getId())
                }
            }

            //禁麦
            R.id.forbid_mic -> {
                val seatView = roomView.findSeatByIndex(index)
                if (seatView != null) {
                    val mic = seatView.mic
                    // Status is always 0 here. The muted argument keeps the mic's current muted
                    // value, or is 1 when the seat has no mic.
                    chatPresenter.changeMicStatus(seatView.getId(), 0, if (mic == null) {
                        1
                    } else {
                        mic.muted
                    })
                }
            }


            //关麦
            R.id.mute_mic -> {
                val seatView = roomView.findSeatByIndex(index)
                if (seatView != null) {
                    val mic = seatView.mic
                    // Keeps the mic's status, or 1 when there is no mic, and passes 1 when the
                    // seat is unmuted and 0 otherwise.
                    chatPresenter.changeMicStatus(seatView.getId(),
                            if (mic == null) {
                                1
                            } else {
                                mic.status
                            }, if (seatView.isUnmuted()) {
                        1
                    } else {
                        0
                    })
                }
            }

            //设置管理员
            R.id.set_admin -> chatPresenter.grantAdmin(user.id, if (chatPresenter.isAdmin(user.id)) {
                0
            } else {
                1
            })


            //踢房
            R.id.kick_room -> chatPresenter.kickUser(user)
        }
    }

    //菜单点击
    override fun onSeatCountChanged(value: Int) {
        when (value) {
            R.id.menu_close -> {
                val builder = SpanBuilder()
                builder.append("您是房主，您确定要关闭房间？"); builder.append("\n")
                // The warning line is coloured with colorPrimary, looked up without a theme.
                builder.appendColored(ResourcesCompat.getColor(roomView.resources, R.color.colorPrimary, null), "注意：房主退出房间后，房间成员也会清空退出！")

                CustomDialog.Builder(roomView.context)
                        .setTitle(R.string.dialog_title_tip)
                        .setMessage(builder.build())
                        .setPositiveButton("确认") { dialog, which ->
                            chatPresenter.exitRoom()
                        }
                        .setNegativeButton(R.string.dialog_btn_cancel, null)
                        .show()
            }
        }
    }


    /*
    显示麦位上的成员排麦列表
     */
    override fun onRoomClosed() {
        // Builds one MicItem per occupied seat, in seat pool order.
        val items = (getSeatedUsers()).map { BaseMicArrangeDialog.MicItem(it) }

        if (items.isNotEmpty()) {
            hostArrangeFragment.let {
                // The dialog instance is shared, so a call made while it is already added does
                // nothing.
                if (!it.isAdded) {
                    it.setMicData(items.toMutableList(), null, this)

                    // If the fragment has no activity, nothing is shown even though the data was
                    // already set.
                    roomView.activity?.let { aty ->  //获取当前的activity
                        it.show(aty.supportFragmentManager, "arrange")
                    }
                }
            }
        } else {
            roomView.showToast("暂无人排麦")
        }
    }


    private fun getSeatedUsers(): List<User> {
        // Seats with a null user are filtered out first, which is what keeps the !! from failing.
        return roomView.seatPool.filter { it.getUser() != null }.map { it.getUser()!! }
    }


    override fun onItemAction(index: Int, id: Int): Boolean {
        // Reports every item action as handled without acting on it.
        return true
    }

    /*
     开关麦
    */
    override fun onMicStateChanged(index: Int, on: Boolean, value: Boolean) {
        val seatView = roomView.findSeatByIndex(index)
        if (seatView != null) {
            // on maps to status 1 or 0. value is inverted into the second argument: true gives 0
            // and false gives 1.
            chatPresenter.changeMicStatus(seatView.getId(), if (on) {
                1
            } else {
                0
            }, if (!value) {
                1
            } else {
                0
            }
            )
        }
    }

    override fun onSeatInfo(seat: Seat) {
        // Opens the shared dialog for one seat with an empty list; unlike onRoomClosed, it shows
        // even when nobody is queued.
        val items = mutableListOf<BaseMicArrangeDialog.MicItem>()
        hostArrangeFragment.let {
            if (!it.isAdded) {
                it.setMicData(items.toMutableList(), seat, this)
                roomView.activity?.let { aty ->
                    it.show(aty.supportFragmentManager, "arrange")
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Restores the control panel, then resets the up-live button's text and hides it.
        roomView.ctrlPanel.setVisibility(View.VISIBLE)

        roomView.upLive.setText(R.string.btn_arrange_live)
        roomView.upLive.setVisibility(View.GONE)
    }

    override fun onMuteChanged(value: Boolean) {
        // The switcher is always enabled first, and its active state is the inverse of value.
        roomView.micBgSwitcher.setEnabledState(true)
        if (value) {
            roomView.micBgSwitcher.setActive(false)
        } else {
            roomView.micBgSwitcher.setActive(true)
        }
    }

    //主持不上麦，直接打开该麦位的排麦列表
    override fun onSeatClosed(user: User, targetView: SeatView?, seat: Seat?) {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("主持不用上麦")
        }

        // A null seat leaves nothing to open, so only the log line is written.
        if (seat != null) onSeatInfo(seat)
    }
}
