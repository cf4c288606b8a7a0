package xy.ixbero.vvlive.android.ui.chating

import com.tencent.TIMMessage
import io.reactivex.Observable
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.android.message.model.BaseMessage
import xy.ixbero.android.message.model.TimMessageWrapper
import xy.ixbero.vvlive.android.model2.Banner
import xy.ixbero.vvlive.android.model2.RandomValue
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.MotionInfo
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.model2.RoomInfo
import xy.ixbero.vvlive.android.enums.RoomNotice
import xy.ixbero.vvlive.android.enums.Seat
import xy.ixbero.vvlive.android.face.cache.WebpConfig
import xy.ixbero.vvlive.android.gift.model.GiftMessage
import xy.ixbero.vvlive.android.view.chat.SeatView

interface ChatContract {

    /**
     * Each value is created once for the whole process, so any change made through one is seen by
     * every caller.
     */
    companion object ChatDefaults {

        val stateHolder = BaseMessage()

        val defaultRoomState = Room()
    }

    interface ChatCallbacks {

        fun onEvent(event: GiftMessage)

        fun onError(t: Throwable?, allowContinue: Boolean)

        fun onLoading(refreshing: Boolean)

        fun onRefreshChanged(refreshing: Boolean)

        fun onMembersLoaded(members: List<User>): Unit

        fun onMuteChanged(isMuted: Boolean)

        fun onUserChanged(user: User, isLoggedIn: Boolean)

        fun onCountChanged(count: Int)

        fun isActive(): Boolean
    }

    /**
     * ChatCallbacks adds onEvent(GiftMessage) beside onEvent(TimMessageWrapper) here; the argument
     * type picks which one runs.
     */
    interface ChatRoomView : BaseListListener<ChatPresenter>, ChatCallbacks {

        /**
         * Null when no seat matches the user.
         */
        fun getSeatByUser(userId: String): Seat?

        /**
         * Finds the [Seat] at a given [seatIndex]
         *
         * @param seatIndex The seat index to check
         */
        fun getSeatAt(seatIndex: Int): Seat?

        /**
         * @param state The new [RoomInfo] of this room
         */
        fun onRoomState(state: RoomInfo)

        /**
         * Called when a new message arrives in the chat room
         *
         * @param wrapper The [TimMessageWrapper] being received
         */
        fun onEvent(wrapper: TimMessageWrapper)

        /**
         * Called when a gift message is received in the chat room
         *
         */
        fun onGift(webp: WebpConfig, value: RandomValue)

        /**
         * @param user The joined [User], if any
         */
        fun onUserJoin(user: User?)

        /**
         * Seat data arrives as RoomNotice items.
         */
        fun onSeatsLoaded(seat: List<RoomNotice>)

        /**
         * Called when a [motionInfo] status changes
         *
         */
        fun onSeatUpdate(motionInfo: MotionInfo)

        /**
         * Called when final room data received
         *
         * @param room The final [Room]
         */
        fun onRoomLoaded(room: Room)

        /**
         * Called when message is removed
         * @param msg [TimMessageWrapper]
         */
        fun onMessageRemoved(msg: TimMessageWrapper)

        /**
         * OnlineUsers in a Chat Room
         *
         * @param onlines [List] of [Banner]
         */
        fun onOnlineUsers(onlines: List<Banner>)

        fun onTitleChanged(title: String)

        fun onRoomRefresh()

        fun onRefresh()

        fun onRoomEnter()

        fun onRoomExit()

        /**
         * Finds the [Seat] with [seatId]
         *
         * @param seatId The id of the seat
         */
        fun findSeat(seatId: String): Seat?
    }

    /**
     * Also Startable, so it is started like the other presenters.
     */
    interface ChatPresenter: Startable {

        /**
         * Starts polling for messages
         */
        fun startPolling()

        /**
         * Join a room
         */
        fun joinRoom(roomId: String)

        /**
         * Exit a room
         */
        fun leaveRoom(roomId: String)

        /**
         * Kick [user] out of a room
         *
         * @param user [User]
         */
        fun kickUser(user: User)

        /**
         * @param giftDescId The id of the gift
         *
         * @param count The number of gifts
         */
        fun sendGift(giftDescId: String, count: Int, toUserId: Long)

        /**
         * Called when a gift has been received
         *
         * @param webp info of a gift
         */
        fun onGiftReceived(webp: WebpConfig)

        fun onSeatRequest(room: Room, userId: String)

        /**
         * Sends this [message] to this chat room
         */
        fun sendMessage(message: TIMMessage)

        /**
         * @param username The name to check
         *
         * @return [Boolean] True if this [username] is blocked from this chat room, false otherwise
         */
        fun isBlocked(username: String): Boolean

        /**
         * Sets the title of this chat room with value of [title]
         *
         * @param title String
         */
        fun setTitle(title: String)

        fun setMuted(enable: Boolean)

        /**
         * T is chosen by the caller at each call site, and nothing here ties it to the stored
         * messages, so callers must ask for the matching type.
         */
        fun <T> getMessageList(): RetryWithGenerator<T>

        fun onEventReceived(event: GiftMessage)

        fun isOwner(): Boolean

        fun isHost(): Boolean

        fun loadOnlineUsers(): Observable<List<String>>

        /**
         * Returns the number of online users of this chat room
         */
        fun getOnlineCount(): Int

        /**
         * Counterpart to startPolling().
         */
        fun stopPolling()

        fun onUserSelected(user: User?)

        fun onSeatClick(seatNo: User, seatView: SeatView, seat: Seat)

        fun onSeatAction(actionType: Int, roomId: String, latitude: Int, longitude: Int)

        /**
         * AdminPresenterImpl reads this Room's id to request the admin list, so it must be ready
         * before admins are loaded.
         */
        fun getCurrentSeat(): Room

        fun onUserAction(userNo: User, text: String, isOwner: Boolean)

        fun clearMessages()

        fun takeMic()

        fun isSeated(): Boolean

        fun getRoomInfo(): PcmFrameSource

        fun isMicOn(): Boolean

        fun isMuted(): Boolean

        fun releaseMic()

        fun onResume()

        fun onPause()

        fun refresh()

    }
}
