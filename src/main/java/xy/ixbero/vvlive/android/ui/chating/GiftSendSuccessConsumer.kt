/*
 * After a gift is sent, stores the returned balance as the current user's diamond count and logs a
 * debug line.
 */
package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.gift.model.BalanceInfo
import xy.ixbero.vvlive.android.user.UserManager

private object GiftSendSuccessConsumer : (BalanceInfo) -> Unit {
	override fun invoke(balanceInfo: BalanceInfo) {
		// Nothing is stored when there is no user or wallet, and the balance is converted to Long.
		UserManager.instance.user?.wallet?.diamonds = balanceInfo.balance.toLong()
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("gift sender success.")
        }
	}
}
