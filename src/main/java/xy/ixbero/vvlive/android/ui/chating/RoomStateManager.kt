package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.gift.model.AnimResource
import xy.ixbero.vvlive.android.gift.model.GiftItem
import xy.ixbero.vvlive.android.gift.model.GiftManager
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.user.UserManager

/**
 * Room data shared by the room screens: the room types, the user's own room, the gift list, and
 * the seq of the room the user is in (ChatRoomManager), which room changes must send.
 */
object RoomStateManager {

    @Volatile
    private var roomTypes: List<Room.RoomType>? = null
    @Volatile
    private var gifts: List<GiftItem>? = null

    val currentRoom: Room?
        get() = ChatRoomManager.getCurrentRoom()

    fun isAvailable(): Boolean = ChatRoomManager.isAvailable()

    fun isSameRoom(room: Room): Boolean = ChatRoomManager.isSameRoom(room)

    /**
     * Whether the room the user is in is the user's own.
     */
    fun isOwnRoom(): Boolean {
        val room = currentRoom ?: return false
        return room.host != null && room.host == UserManager.instance.user
    }

    fun launchChatRoomActivity() {
        ChatRoomManager.launchChatRoomActivity()
    }

    fun myRoom(): Observable<Room> = AppComponentHolder.appc.getApi().getMyChatroom()

    /**
     * The room types from the server, loaded once; the local table until then.
     */
    fun roomTypeList(): Observable<List<Room.RoomType>> {
        val types = roomTypes
        return if (types != null) Observable.just(types) else refresh()
    }

    fun refresh(): Observable<List<Room.RoomType>> {
        return AppComponentHolder.appc.getApi().getRoomTypes()
                .subscribeOn(Schedulers.io())
                .doOnNext { roomTypes = it }
                .onErrorReturn { Room.getRoomTypes().toList() }
    }

    private fun roomType(room: Room): Room.RoomType? =
            (roomTypes ?: Room.getRoomTypes().toList()).firstOrNull { it.id == room.roomType }

    fun roomTypeName(room: Room): String = roomType(room)?.name ?: ""

    fun roomTypeColor(room: Room): Int = roomType(room)?.color ?: Room.getRoomTypes()[0].color

    /**
     * The type name shown in the room's subtitle.
     */
    fun roomLabel(room: Room): String = roomTypeName(room)

    /**
     * The gifts that can be given in rooms, loaded once and synced with the local gift files.
     */
    fun loadGifts(): Observable<List<GiftItem>> {
        val list = gifts
        if (list != null) return Observable.just(list)
        return Observable.zip(AppComponentHolder.appc.getApi().getGiftList(),
                GiftManager.instance.loadGifts(),
                BiFunction<List<GiftItem>, List<AnimResource>, List<GiftItem>> { online, local ->
                    OnlineListSyncer.apply(online, local)
                    online
                })
                .subscribeOn(Schedulers.io())
                .doOnNext { gifts = it }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The seq of the room the user is in, -1 without one.
     */
    fun getToken(): Int = ChatRoomManager.getPresenter()?.getSeq() ?: -1

    /**
     * A room change refused for an outdated seq is sent again once the room info (and its seq) is
     * reloaded.
     */
    fun <T> wrapRequest(request: Observable<T>): Observable<T> {
        val presenter = ChatRoomManager.getPresenter() ?: return request
        return request.compose(RetryWithGenerator<T> { presenter.seqRefreshOb() })
    }
}
