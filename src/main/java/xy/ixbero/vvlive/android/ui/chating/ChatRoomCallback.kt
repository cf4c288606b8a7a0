/*
 * Callback contract for chat room start, entry with a gift message, finish, and liveness check.
 */
package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.vvlive.android.gift.model.GiftMessage

interface ChatRoomCallback {
    fun onStart()
    fun onRoomEntered(gift: GiftMessage)
    fun onFinish()
    fun isActive(): Boolean
}
