/*
 * Hosts a single MyTicketListFragment and supplies the Dagger fragment injector that the
 * fragment's AndroidSupportInjection.inject call looks up.
 */
package xy.ixbero.vvlive.android.ui.activities

import android.os.Bundle
import android.support.v4.app.Fragment
import dagger.android.AndroidInjection
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.support.HasSupportFragmentInjector
import javax.inject.Inject
import xy.ixbero.android.base.app.SingleFragmentActivity

class TicketActivity: SingleFragmentActivity(), HasSupportFragmentInjector {
    @Inject
    lateinit var fragmentInjector: DispatchingAndroidInjector<Fragment>

    override fun createFragment(): MyTicketListFragment = MyTicketListFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injecting before super.onCreate ensures fragmentInjector is set before fragments
        // restored there try to inject themselves.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun supportFragmentInjector(): AndroidInjector<Fragment> = fragmentInjector
}
