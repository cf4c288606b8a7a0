/*
 * Hosts a single AddCommentFragment as its only content, creating a new fragment on each
 * createFragment call.
 */
package xy.ixbero.vvlive.android.ui.order

import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.SingleFragmentActivity

class AddCommentActivity : SingleFragmentActivity() {

    override fun createFragment(): LazyFragment {
        return newFragment()
    }

    fun newFragment(): AddCommentFragment {
        return AddCommentFragment()
    }
}
