/*
 * Hosts an OrderDetailFragment as the only content of the screen; it is added on a fresh start
 * only, so after recreation the restored fragment stays.
 */
package xy.ixbero.vvlive.android.ui.order

import android.os.Bundle
import xy.ixbero.android.base.app.LifecycleActivity

class OrderDetailActivity : LifecycleActivity() {

    override fun initContent() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fragment = OrderDetailFragment()

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commitAllowingStateLoss()
        }
    }
}
