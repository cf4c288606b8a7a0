/*
 * Activity that gets its Dagger members injected and hands fragments their injector through
 * fragmentInjector.
 */
package xy.ixbero.android.base.app

import android.os.Bundle
import android.support.v4.app.Fragment
import dagger.android.AndroidInjection
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.support.HasSupportFragmentInjector
import javax.inject.Inject

abstract class InjectableActivity : LifecycleActivity(), HasSupportFragmentInjector {

    @Inject
    lateinit var fragmentInjector : DispatchingAndroidInjector<Fragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so injected fields are set before initData and
        // initContent run.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
    }

    /**
     * Returns an [AndroidInjector] of [Fragment]s.
     */
    override fun supportFragmentInjector(): AndroidInjector<Fragment> {
        return fragmentInjector
    }
}
