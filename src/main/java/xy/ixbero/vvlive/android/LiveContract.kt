/*
 * Declares the live-room presenter, whose operations return Observables, the view it is paired
 * with, and the roles a participant can hold.
 */
package xy.ixbero.vvlive.android

import com.tencent.livesdk.ILVChangeRoleRes
import io.reactivex.Observable
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener

interface LiveContract {

    interface Presenter : Startable {
        fun createRoom(roomId: Int): Observable<Int>
        fun sendInvite(guestId: String): Observable<Boolean>
        fun cancelInvite(guestId: String): Observable<Boolean>
        fun joinRoom(roomId: Int): Observable<Int>
        /**
         * Role changes return a nullable Observable; LivePresenter gives null when no room has
         * been entered, so callers must check before subscribing.
         */
        fun downToNormal(): Observable<ILVChangeRoleRes>?
        fun upToVideo(): Observable<ILVChangeRoleRes>?
        fun quitRoom(): Observable<Boolean>
    }

    interface View : BaseListListener<Presenter>

    /**
     * Each constant overrides toString with a fixed display label rather than relying on the enum
     * name; only None returns text equal to its own name.
     */
    enum class Role {
        None {
            override fun toString(): String {
                return "None"
            }
        },

        Liver {
            override fun toString(): String {
                return "主播"
            }
        },

        Guest {
            override fun toString(): String {
                return "观众"
            }
        }
    }
}
