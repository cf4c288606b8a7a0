/*
 * Maps each incoming string to the room-quit Completable; the string itself is never used, so
 * every call gives the same quit.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import xy.ixbero.android.im.LiveRoomController

private object ToCompletableFunction : Function<String, CompletableSource> {
	override fun apply(t: String): Completable {
		return LiveRoomController.quitRoom()
	}
}
