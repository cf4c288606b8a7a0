/*
 * Declares the contracts for a deposit screen. The presenter offers one pay method per funding
 * source. The view supplies its host activity and the deposit amount, and is told which channel
 * succeeded.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener

interface DepositContract {
    interface Presenter : Startable {
        fun payByWechat()
        fun payByAlipay()
        fun payByIncome()
        fun payByBalance()
        fun payByCharmTicket()
    }

    interface View : BaseListListener<Presenter> {
        val hostActivity: Activity?
        val depositAmount: Int
        fun onDepositSuccess(channel: Int)
    }
}
