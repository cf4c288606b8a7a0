/*
 * Hosts one DetailListFragment whose type comes from the "accountType" intent extra, which is 0
 * when absent or when there is no intent.
 */
package xy.ixbero.vvlive.android.ui.order

import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.SingleFragmentActivity
import xy.ixbero.vvlive.android.ui.user.DetailListFragment
import xy.ixbero.vvlive.android.ui.user.UserListPresenter

/**
 *
 * 交易明细列表
 *
 *
 */
class ParticularListActivity : SingleFragmentActivity() {

    private var accountType = 0

    override fun createFragment(): LazyFragment {
        return createAccountFragment()
    }

    fun createAccountFragment(): DetailListFragment {
        intent?.apply {
            accountType = getIntExtra("accountType", 0)
        }

        var detailListFragment: DetailListFragment = DetailListFragment()
        detailListFragment.setType(accountType)
        // The presenter is built around the fragment, and no reference to it is kept here.
        UserListPresenter(detailListFragment)
        return detailListFragment
    }
}
