/*
 * Exposes the presenter's seqRefreshOb as a function object by delegating invoke to that bound
 * reference.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.Observable
import xy.ixbero.vvlive.android.enums.Room

@Suppress("UNUSED_LAMBDA_EXPRESSION")
private class SeqRefreshObReference(presenter: ChatRoomPresenter2) : (() -> Observable<Room>) by presenter::seqRefreshOb {

}
