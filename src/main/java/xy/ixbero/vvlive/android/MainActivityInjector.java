/*
 * Stores the given fragment injector into a MainActivity's dispatchInjector field, replacing
 * whatever that field held.
 */
package xy.ixbero.vvlive.android;

import android.support.v4.app.Fragment;

import dagger.android.DispatchingAndroidInjector;

public final class MainActivityInjector {
  public static void injectFragmentInjector(MainActivity instance,
      DispatchingAndroidInjector<Fragment> fragmentInjector) {
    instance.dispatchInjector = fragmentInjector;
  }
}
