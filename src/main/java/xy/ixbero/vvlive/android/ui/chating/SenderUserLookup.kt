/*
 * Maps a TIM message to an observable of its sender, loaded through UserCache from the message's
 * sender field.
 */
package xy.ixbero.vvlive.android.ui.chating

import com.tencent.TIMMessage
import io.reactivex.functions.Function
import io.reactivex.Observable
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.user.UserCache

object SenderUserLookup : Function<TIMMessage, Observable<User>> {
    override fun apply(it: TIMMessage): Observable<User> {
        return UserCache.loadUser(it.sender)
    }
}
