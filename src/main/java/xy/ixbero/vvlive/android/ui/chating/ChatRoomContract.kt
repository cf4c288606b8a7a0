package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.host.ContextHolder
import xy.ixbero.android.lifecycle.provider.BaseListListener
import com.tencent.TIMMessage
import com.trello.rxlifecycle2.LifecycleTransformer
import io.reactivex.Observable
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.face.cache.WebpConfig
import xy.ixbero.vvlive.android.gift.model.GiftMessage
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.Seat
import xy.ixbero.vvlive.android.enums.MotionInfo
import xy.ixbero.vvlive.android.enums.RoomNotice
import xy.ixbero.vvlive.android.enums.ShareInfo
import xy.ixbero.vvlive.android.model2.Banner
import xy.ixbero.vvlive.android.model2.RandomValue
import xy.ixbero.android.message.model.TimMessageWrapper as ChatMsg
import xy.ixbero.vvlive.android.view.chat.SeatView

/**
 * Groups the view and presenter interfaces for a list screen whose items are User values.
 */
class ChatRoomContract {

    interface View2 : BaseListListener<Presenter>, ContextHolder {
        fun showRoomList(v: List<User>, clear: Boolean)
    }

    interface Presenter : Startable {
        fun loadRoomList(loadMore: Boolean)
        fun isLoading(): Boolean
    }

    /**
     * The chat room screen, as its presenter drives it.
     */
    interface ChatRoomView {
        fun showLoading()
        fun dismissLoading(showError: Boolean, e: Throwable?)
        fun onEnterFailed(e: Throwable?, forRefresh: Boolean)
        fun showRoomInfo(chatRoom: Room)
        fun findSeatByIndex(seatIndex: Int): Seat?
        fun findSeatByMicId(micId: String): Seat?
        fun findSeatByUserId(userId: String): Seat?
        fun showPasscodeInput()
        fun onRoomLockChanged()
        fun showMessage(msg: ChatMsg)
        fun showFaceMessage(msg: ChatMsg)
        fun onRoomJoined(showPcBtn: Boolean)
        fun onLiveStateChanged(onMic: Boolean)
        fun onUserEntered(user: User, onlineModel: Boolean)
        fun finishRoom()
        fun showGiftNotices(notices: List<RoomNotice>)
        fun shareRoom(shareRoom: ShareInfo)
        fun showKickedDialog(message: String)
        fun showGiftMotion(motion: GiftMessage)
        fun showRoomNotice()
        fun showOnlineUsers(users: List<User>?)
        fun showWidgets(giftPlays: List<Banner>)
        fun showBroadcastGift(gift: MotionInfo)
        fun sendRandomFace(face: WebpConfig, value: RandomValue)
        fun onRoleChanged(role: Int)
        fun showUserEnter(user: User)
        fun setMicOn(enabled: Boolean)
        fun isMicOn(): Boolean
        fun showToast(msg: String)
        fun <T> createConsumer(): LifecycleTransformer<T>
    }

    /**
     * The presenter of one chat room screen, as ChatRoomFragment, the host tools and the room's
     * child screens call it.
     */
    interface ChatPresenter : Startable {
        fun setup(room: Room, password: String?)
        fun destroy()
        fun getRoom(): Room
        /** The server seq of the room; requests that change the room send it. */
        fun getSeq(): Int
        /** Reloads the room info, which also brings the seq up to date. */
        fun seqRefreshOb(): Observable<Room>
        fun getGroupId(): String
        fun isHost(): Boolean
        /** Whether the current user is the host or an admin of the room. */
        fun isManager(): Boolean
        fun isAdmin(userId: String): Boolean
        /** An empty code unlocks the room. */
        fun setPasscode(code: String)
        fun enterWithPasscode(code: String)
        fun requestPasscode()
        fun minimize()
        fun share()
        fun loadBossAvatars(): Observable<List<String>>
        fun isOnSeat(): Boolean
        fun takeSeat(user: User, seatView: SeatView?, seat: Seat?)
        fun leaveSeat()
        fun isMicOn(): Boolean
        fun isMicBanned(): Boolean
        fun isMicDisabled(userId: String): Boolean
        fun changeMicStatus(micId: String, status: Int, muted: Int)
        fun kickMic(user: User, micId: String)
        fun kickUser(user: User)
        /** type 1 makes the user an admin, 0 removes the right. */
        fun grantAdmin(userId: String, type: Int)
        fun onUserEnter(user: User)
        fun loadWidgets()
        /** Leaves without finishing the screen. */
        fun leaveRoom()
        /** Leaves (the host closes the room) and finishes the screen. */
        fun exitRoom()
        fun reconnect()
        fun sendMessage(message: TIMMessage)
        fun rollFace(face: WebpConfig)
        fun sendGift(motion: GiftMessage)
        fun setMusicPlaying(playing: Boolean)
        /** The PCM source the host's background music is mixed into the mic through. */
        fun getMixer(): PcmFrameSource
    }

}
