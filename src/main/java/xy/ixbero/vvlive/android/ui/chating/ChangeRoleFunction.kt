/*
 * Emits the MicInfo unchanged when it has no mic or the mic index is -1; otherwise it first
 * switches to a video member and then emits the same MicInfo.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.Observable
import io.reactivex.functions.Function
import xy.ixbero.android.im.LiveRoomController
import xy.ixbero.vvlive.android.enums.MicInfo

private object ChangeRoleFunction : Function<MicInfo, Observable<MicInfo>> {
	override fun apply(t: MicInfo): Observable<MicInfo> {
		return if (t.mic == null || t.mic?.index == -1) {
			Observable.just(t)
		} else {
			LiveRoomController.upToVideoMember(false, true).map(ChangeRoleResultMapper(t))
		}
	}
}
