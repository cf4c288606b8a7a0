/*
 * Assigns the given API service to a TalentDetailPresenter's api field, replacing whatever it
 * held.
 */
package xy.ixbero.vvlive.android.ui.talent;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class TalentPresenterMembersInjector {

  public static void injectApp(TalentDetailPresenter instance, ApiService app) {
    instance.api = app;
  }
}
