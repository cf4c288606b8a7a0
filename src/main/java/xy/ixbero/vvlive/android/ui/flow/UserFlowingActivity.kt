/*
 * Hosts a single UserFlowFragment and attaches a FlowListPresenter to it before returning it.
 */
package xy.ixbero.vvlive.android.ui.flow

import xy.ixbero.android.base.app.SingleFragmentActivity

class UserFlowingActivity : SingleFragmentActivity() {

  override fun createFragment()
      = createPresenter()

  fun createPresenter(): UserFlowFragment {
    return UserFlowFragment().also { FlowListPresenter(it) }
  }

}
