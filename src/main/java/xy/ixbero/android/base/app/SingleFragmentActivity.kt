/*
 * Hosts one LazyFragment, made by the subclass's createFragment, in a container. It applies
 * status-bar padding when fragments resume and tells the fragment when the host is destroyed.
 */
package xy.ixbero.android.base.app

import android.os.Bundle

abstract class SingleFragmentActivity : LifecycleActivity() {
    lateinit var fragment: LazyFragment

    abstract fun createFragment(): LazyFragment

    open fun isResumeEnabled(): Boolean = true

    open fun getContainerId(): Int= android.R.id.content

    protected override fun initContent() {

    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.fragment = createFragment()
        // The fragment is always created, so onDestroy can reach it, but it is placed in the
        // container only when launchAllowed holds.
        if (launchAllowed) {
            supportFragmentManager.beginTransaction().replace(getContainerId(), fragment).commitAllowingStateLoss()
        }
    }

    protected override fun onResumeFragments() {
        super.onResumeFragments()
        if (isResumeEnabled()) {
            applyStatusBarPadding()
        }
    }

    protected override fun onDestroy() {
        super.onDestroy()
        (fragment as? AttachListener)?.onHostDestroy(this)
    }


}
