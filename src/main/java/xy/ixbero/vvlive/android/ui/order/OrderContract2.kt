package xy.ixbero.vvlive.android.ui.order

import android.app.Activity
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.model2.Transaction2

interface OrderContract2 {
    /**
     * The code is private, so only detail is readable. The message is null because the no-argument
     * Exception constructor is used.
     */
    class PayException(
            private val code: Int,
            val detail: String?
    ) : Exception()

    /**
     * Presenter side of the pay screen. It submits a transaction with its order request and pays
     * it through WeChat, Alipay or the balance.
     */
    interface PayPresenter : Startable{
        fun submit(transaction: Transaction2, orderBuilder: ApiService.OrderRequest)
        fun payByWechat()
        fun payByAlipay()
        fun payByBalance()
        fun unsetPayChannel()
        fun isBusy(): Boolean
    }

    interface PayView : BaseListListener<PayPresenter> {
        fun onPaid(method: Int)
        fun refresh()
        fun getActivity2(): Activity?
    }

}
