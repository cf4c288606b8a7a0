/*
 * Stores the given dispatching injector in the activity's fragmentInjector field and does nothing
 * else.
 */
package xy.ixbero.android.base.app;

import android.support.v4.app.Fragment;

public final class FragmentInjector {
    public static void injectFragment(InjectableActivity activity, dagger.android.DispatchingAndroidInjector<Fragment> fragmentInjector) {
        activity.fragmentInjector = fragmentInjector;
    }
}
