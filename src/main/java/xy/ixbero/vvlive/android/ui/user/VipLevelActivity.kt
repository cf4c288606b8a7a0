/*
 * Supplies a new VipLevelFragment as this single-fragment activity's content.
 */
package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.android.base.app.SingleFragmentActivity

class VipLevelActivity : SingleFragmentActivity() {

    override fun createFragment(): VipLevelFragment {
        return VipLevelFragment()
    }
}
