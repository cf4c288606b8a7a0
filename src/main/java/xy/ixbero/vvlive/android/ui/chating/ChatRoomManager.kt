package xy.ixbero.vvlive.android.ui.chating

import android.content.Intent
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.model.RoomNoticeHolder
import xy.ixbero.vvlive.android.model.RoomRankHolder
import xy.ixbero.vvlive.android.service.AppComponentHolder

/**
 * The chat room the user is in now, one at a time. The room's presenter attaches itself when it
 * starts and detaches when it stops; the room list, the floating bubble and the services ask here
 * whether a room is open and bring its screen back.
 */
object ChatRoomManager {

    private var presenter: ChatRoomContract.ChatPresenter? = null
    private var room: Room? = null
    private var listener: RoomChangeListener? = null
    private var minimized = false

    interface RoomChangeListener {
        fun onRoomAttached(room: Room)
        fun onRoomDetached(room: Room)
    }

    fun setListener(listener: RoomChangeListener?) {
        this.listener = listener
    }

    fun attach(presenter: ChatRoomContract.ChatPresenter) {
        this.presenter = presenter
        val room = presenter.getRoom()
        this.room = room
        minimized = false
        listener?.onRoomAttached(room)
    }

    fun detach() {
        val room = this.room
        presenter = null
        this.room = null
        if (minimized) {
            minimized = false
            if (room != null) RxBus.instance.post(RoomRankHolder(room))
        }
        if (room != null) listener?.onRoomDetached(room)
    }

    fun update(room: Room) {
        this.room = room
    }

    fun isAvailable(): Boolean = presenter != null

    fun getPresenter(): ChatRoomContract.ChatPresenter? = presenter

    fun isSameRoom(room: Room): Boolean = this.room?.id == room.id

    fun getCurrentRoom(): Room? = room

    /**
     * The room screen went to the background: the floating bubble shows the room.
     */
    fun minimize() {
        val room = this.room ?: return
        minimized = true
        RxBus.instance.post(RoomNoticeHolder(room))
    }

    /**
     * Leaves the current room and finishes its screen; the listener hears onRoomDetached once it
     * is gone.
     */
    fun resumeRoom() {
        presenter?.exitRoom()
    }

    /**
     * A room screen is about to be shown: the bubble of a minimised room is taken down.
     */
    fun tryResume() {
        val room = this.room
        if (minimized && room != null) {
            minimized = false
            RxBus.instance.post(RoomRankHolder(room))
        }
    }

    /**
     * Leaves the current room without a screen to finish (the account changed).
     */
    fun clearRoom() {
        presenter?.leaveRoom()
        detach()
    }

    /**
     * Brings the screen of the current room back to the front.
     */
    fun launchChatRoomActivity() {
        val room = this.room ?: return
        tryResume()
        // A screen made anew reads its room from here (an existing one is only brought back).
        ObjectCache.getInstance().put("chatRoom", room)
        val context = AppComponentHolder.appc.getContext()
        val intent = Intent(context, ChatRoomActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        context.startActivity(intent)
    }
}
