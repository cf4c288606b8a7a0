/*
 * Hosts a CreateFlowFragment as the single fragment and attaches a FlowPublishPresenter to it
 * before returning it.
 */
package xy.ixbero.vvlive.android.ui.flow

import xy.ixbero.android.base.app.SingleFragmentActivity

class CreateFlowActivity : SingleFragmentActivity() {
    override fun createFragment(): CreateFlowFragment {
        val flowPublishFragment = CreateFlowFragment()
        FlowPublishPresenter(flowPublishFragment)
        return flowPublishFragment
    }
}
