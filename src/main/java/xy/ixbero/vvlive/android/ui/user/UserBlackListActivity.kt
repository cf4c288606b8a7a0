/*
 * Supplies a new BlacklistFragment as this single-fragment activity's content.
 */
package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.android.base.app.SingleFragmentActivity

class UserBlackListActivity : SingleFragmentActivity() {

    override fun createFragment(): BlacklistFragment {
        return BlacklistFragment()
    }
}
