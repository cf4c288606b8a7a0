package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.cache.ExpiringCache
import xy.ixbero.android.im.LiveRoomController
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.enums.Seat
import xy.ixbero.vvlive.android.gift.model.GiftMessage
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.view.chat.SeatView

/**
 * The room controls of one role on the room screen: what a tap on a seat, the menu, the mic and
 * the user card do. The audience gets this behaviour; HostMicPresenter (admins) and
 * HostChatRoomPresenter (the host) override the hooks (onSeatOpened, onSeatClosed, ...).
 */
open class MicSeatPresenter(val roomView: ChatRoomFragment, val chatPresenter: ChatRoomContract.ChatPresenter) :
        RoomUserDialog.ActionListener, BaseMicArrangeDialog.MicActionListener {

    val chatRoomPresenter: ChatRoomContract.ChatPresenter
        get() = chatPresenter

    /**
     * The seat a pending "take this seat" request is for.
     */
    var pendingTarget: Seat? = null

    private val userCard by lazy { RoomUserDialog() }

    private val userCache = ExpiringCache<String, User>(32)

    fun start() {
        onBackPressed()
    }

    fun resume() {
    }

    fun pause() {
    }

    fun destroy() {
        pendingTarget = null
    }

    fun showUserCard(user: User, seatView: SeatView?, seat: Seat?) = onSeatOpened(user, seatView, seat)

    fun takeSeat(user: User, seatView: SeatView?, seat: Seat?) = onSeatClosed(user, seatView, seat)

    fun onBeanSeatClick(seat: Seat) = onSeatInfo(seat)

    fun onMenuClicked(id: Int) = onSeatCountChanged(id)

    fun toggleLive() = onRoomClosed()

    fun showMore() = onMessagesChanged()

    /**
     * Turns the own mic on or off; the mic button follows.
     */
    fun setMicOn(on: Boolean) {
        LiveRoomController.enableMic(on)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { roomView.showToast("麦克风设置失败") }, onSuccess = { onMuteChanged(!on) })
    }

    fun isMicOn(): Boolean = LiveRoomController.isMicEnabled()

    /**
     * 1: the user was made an admin, 0: the right was removed.
     */
    fun setPermission(role: Int) = onCountChanged(role)

    fun onEnterFailed(e: Throwable?, forRefresh: Boolean) {
        pendingTarget = null
    }

    fun onJoined(joined: Boolean) {
        if (!joined) pendingTarget = null
    }

    fun onLiveChanged(onMic: Boolean) {
        if (!onMic) onMuteChanged(true)
    }

    fun onUserEntered(user: User, onlineModel: Boolean) {
        userCache.put(user.id, user)
    }

    fun onGift(motion: GiftMessage) {
    }

    fun onUsers(users: List<User>?) {
        users?.forEach { userCache.put(it.id, it) }
    }

    /**
     * A user on a seat (or in the message list) was tapped: the user card.
     */
    open fun onSeatOpened(user: User, targetView: SeatView?, seat: Seat?) {
        val activity = roomView.activity ?: return
        if (!userCard.isAdded) {
            userCard.setRoomData(user, seat, chatPresenter.getRoom(), this, userCache)
            userCard.show(activity.supportFragmentManager, "userCard")
        }
    }

    /**
     * A free seat (or the up-live button) was tapped: the user asks for the seat.
     */
    open fun onSeatClosed(user: User, seatView: SeatView?, seat: Seat?) {
        if (seat != null) {
            pendingTarget = seat
            chatPresenter.takeSeat(user, seatView, seat)
        } else {
            applyForSeat(user, seatView)
        }
    }

    fun applyForSeat(user: User, seatView: SeatView?) {
        chatPresenter.takeSeat(user, seatView, null)
    }

    /**
     * A closed seat was tapped.
     */
    open fun onSeatInfo(seat: Seat) {
        roomView.showToast("该麦位已关闭")
    }

    /**
     * A menu item of the room screen was chosen.
     */
    open fun onSeatCountChanged(value: Int) {
        if (value == R.id.menu_close) chatPresenter.exitRoom()
    }

    /**
     * The up-live button of the host.
     */
    open fun onRoomClosed() {
    }

    /**
     * The "more" button: share or report the room.
     */
    open fun onMessagesChanged() {
        roomView.showMoreMenu()
    }

    open fun onMuteChanged(value: Boolean) {
        roomView.micBgSwitcher.setActive(!value)
    }

    open fun onCountChanged(count: Int) {
    }

    /**
     * Puts the controls of this role back in their resting state.
     */
    open fun onBackPressed() {
    }

    /**
     * A host or admin action from the user card; the audience has none.
     */
    open fun onUnauthorizedAction(action: Int, user: User, index: Int) {
        roomView.showToast("没有操作权限")
    }

    override fun onItemAction(index: Int, action: Int): Boolean = false

    override fun onCancel() {
    }

    open fun onMicStateChanged(index: Int, open: Boolean, value: Boolean) {
    }

    override fun onActionWithRole(id: Int, u: User, role: Int) = onUnauthorizedAction(id, u, role)

    override fun onAction(id: Int, u: User) {
        when (id) {
            R.id.give -> roomView.showGiftPanel(u)
            R.id.follow -> AppComponentHolder.appc.getApi().followUser(u.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { roomView.showToast("关注失败") }, onComplete = { roomView.showToast("已关注") })
            R.id.deal -> roomView.activity?.let { UserInfoActivity.start(it, u) }
        }
    }
}
