/*
 * Shows the detail of one post that is held in the shared ObjectCache under "flow", and launches
 * only when that entry is a Post. The lazily created fragment also serves as the list view passed
 * to FlowModel. initContent builds the component from that model, and get() hands the component
 * out.
 */
package xy.ixbero.vvlive.android.ui.flow

import xy.ixbero.android.base.app.SingleFragmentActivity
import xy.ixbero.android.supplier.Supplier
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.service.AppComponentHolder

class FlowDetailActivity : SingleFragmentActivity(), Supplier<FlowVisitor> {
    //数据
    private lateinit var flow: Post

    private lateinit var component: FlowVisitor

    //lazy()延迟加载
    private val view by lazy {
        FlowDetailFragment()
    }

    /*
   获取FlowDetailFragment
    */
    override fun createFragment(): FlowDetailFragment {
        return view
    }

    //缓存中的数据为 flow 时才允许启动
    override fun checkLaunchAllowed(): Boolean {
        return (ObjectCache.getInstance().get("flow") as? Post)?.let {
            flow = it
            super.checkLaunchAllowed()
        } ?: false
    }

    /*
    创建一个component
     */
    override fun initContent() {
        super.initContent()

        // Needs checkLaunchAllowed to have stored flow first; otherwise reading the lateinit
        // property throws.
        component = FlowComponentImpl.newBuilder()
            .setModule( FlowModel(view as FlowContracts.FlowListView, flow))
            .setAppComponent(AppComponentHolder.appc ) //用当前 单例Component拿取
            .build()
    }

    override fun get(): FlowVisitor {
        return component
    }
}
