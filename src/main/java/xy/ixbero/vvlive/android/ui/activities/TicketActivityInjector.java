/*
 * Assigns the given Dagger fragment injector directly to the activity's fragmentInjector field,
 * replacing any earlier value.
 */
package xy.ixbero.vvlive.android.ui.activities;

import android.support.v4.app.Fragment;

public final class TicketActivityInjector {
  public static void injectFragmentInjector(
      TicketActivity instance, dagger.android.DispatchingAndroidInjector<Fragment> fragmentInjector) {
    instance.fragmentInjector = fragmentInjector;
  }
}
