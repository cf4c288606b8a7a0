/*
 * Shows the order payment screen as a full-width panel with no title, anchored to the bottom of
 * the window. checkLaunchAllowed reads the order id from ObjectCache, using an empty string when
 * none is stored. It then builds the injection component around the single lazily created
 * AddOrderFragment. createFragment stores that component under "diComp" so the fragment can inject
 * itself later.
 */
package xy.ixbero.vvlive.android.ui.order

import android.view.Gravity
import android.view.Window
import android.view.WindowManager

import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.SingleFragmentActivity
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.component.AddOrderFragmentInjector
import xy.ixbero.vvlive.android.component.AddOrderComponent
import xy.ixbero.vvlive.android.di.provider.AddOrderModule
import xy.ixbero.vvlive.android.service.AppComponentHolder

class AddOrderActivity : SingleFragmentActivity() {

    private lateinit var addOrderComponent: AddOrderFragmentInjector

    /**
     * The same instance is passed to AddOrderModule and returned as the content, so injection
     * targets the fragment that is actually on screen.
     */
    private val fragmentLazy: Lazy<AddOrderFragment> = lazy {
        AddOrderFragment()
    }

    override fun createFragment(): LazyFragment {
        return createFragment5()
    }

    override fun initContent() {
        window
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_add_order)

        window.let {
            val layoutParams = it.attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            it.attributes = layoutParams
            it.setGravity(Gravity.BOTTOM)
        }
    }

    override fun getContainerId(): Int {
        return R.id.content
    }

    /**
     * Reads the lateinit component, so checkLaunchAllowed must have run first or this throws.
     */
    fun createFragment5(): AddOrderFragment {
        ObjectCache.getInstance().put("diComp", addOrderComponent)
        return addOrderFragment
    }

    override fun checkLaunchAllowed(): Boolean {
        val orderId = ObjectCache.getInstance().get("orderId") as? String ?: ""

        addOrderComponent = AddOrderComponent.builder()
            .initialize(AddOrderModule(addOrderFragment, orderId))
            .appComponent(AppComponentHolder.appc)
            .build()
        return super.checkLaunchAllowed()
    }

    private val addOrderFragment: AddOrderFragment
        get() = fragmentLazy.value

}
