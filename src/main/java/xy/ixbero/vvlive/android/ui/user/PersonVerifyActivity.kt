/*
 * Hosts PersonVerifyFragment and builds a VerifyUploadPresenter around it whenever the fragment is
 * created.
 */
package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.SingleFragmentActivity

class PersonVerifyActivity : SingleFragmentActivity() {

    override fun createFragment(): LazyFragment {
        return createVerifyFragment()
    }

    fun createVerifyFragment(): PersonVerifyFragment {
        return PersonVerifyFragment().apply {
            VerifyUploadPresenter(this)
        }
    }
}
