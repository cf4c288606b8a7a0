/*
 * Writes the given fragment injector straight into UserInfoActivity's fragmentInjector field, with
 * no checks.
 */
package xy.ixbero.vvlive.android.ui.user.info;

import android.support.v4.app.Fragment;

public final class UserInfoActivityInjector {
  public static void injectFragmentInjector(final UserInfoActivity activity,
                                            dagger.android.DispatchingAndroidInjector<Fragment> fragmentInjector) {
    activity.fragmentInjector = fragmentInjector;
  }
}
