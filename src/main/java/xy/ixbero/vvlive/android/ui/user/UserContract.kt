package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.Category
import xy.ixbero.vvlive.android.model2.Gallery

interface UserContract {

    interface View2 : Startable {
        fun showBalance(balance: Category)
        fun showRecharge(tradeNo: ApplyForm)
        fun hideLoading()
    }

    /**
     * Host of a View2 that receives the loaded user and errors, each error paired with a
     * refreshing flag.
     */
    interface Callback : BaseListListener<View2> {
        fun onUserLoaded(user: Gallery?)
        fun onError2(refreshing: Boolean, t: Throwable?)
    }


}
