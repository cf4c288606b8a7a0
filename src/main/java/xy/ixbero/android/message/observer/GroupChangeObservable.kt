/*
 * Observable for group-message events; markChanged exposes the protected setChanged to notifiers.
 */
package xy.ixbero.android.message.observer

import java.util.Observable

/**
 * 群聊状态更新后的监听
 */

object GroupChangeObservable : Observable() {

    fun markChanged() {
        setChanged()
    }
}
