/*
 * Routes room calls to ApiService. getRoom joins a chat room with an optional password, and
 * enterRoom checks a password.
 */
package xy.ixbero.vvlive.android.auth

import io.reactivex.Completable
import io.reactivex.Observable
import xy.ixbero.vvlive.android.enums.Room

open class RoomRepository(private val api: ApiService) {

    // get room
    fun getRoom(roomId: String, password: String?): Observable<Room> = api.joinChatroom(roomId, password)

    // enter room
    fun enterRoom(roomId: String, pass: String): Completable = api.checkChatroomPassword(roomId, pass)

}
