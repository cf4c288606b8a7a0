package xy.ixbero.vvlive.android.auth

import io.reactivex.b_2
import io.reactivex.r
import xy.ixbero.vvlive.android.enums.Room

open class RoomRepository(private val api: ApiService) {

    // get room
    fun getRoom(roomId: String, password: String?): r<Room> = api.joinChatroom(roomId, password)

    // enter room
    fun enterRoom(roomId: String, pass: String): b_2 = api.checkChatroomPassword(roomId, pass)

}
