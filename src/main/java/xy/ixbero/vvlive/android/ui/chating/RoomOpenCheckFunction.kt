/*
 * Passes a room downstream only when it is active and has a non-zero status; otherwise the stream
 * fails with an API error.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.Observable
import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.enums.Room

private object RoomOpenCheckFunction : Function<Room, Observable<Room>> {
	override fun apply(t: Room): Observable<Room> {
		return if (t.active && t.status != 0) {
			Observable.just(t)
		} else {
			val err = ApiError().apply {
				errcode = 400618
				msg = "房间已关闭"
			}
			// The cause message records the room's seq and status for the logs.
			Observable.error(ApiException(err, RuntimeException("Room maybe closed. seq:${t.seq}, s:${t.status}")))
		}
	}
}
