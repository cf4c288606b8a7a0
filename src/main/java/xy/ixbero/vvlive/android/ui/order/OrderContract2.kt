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
     * Presenter side of the pay screen. It submits a transaction with its order request and drives
     * the loading, error and empty states.
     */
    interface PayPresenter : Startable{
        fun submit(transaction: Transaction2, orderBuilder: ApiService.OrderRequest)
        fun showLoading()
        fun hideLoading()
        fun showError()
        fun showEmpty()
        fun isBusy(): Boolean
    }

    interface PayView : BaseListListener<PayPresenter> {
        fun selectMethod(method: Int)
        fun refresh()
        fun getActivity2(): Activity?
    }

}
