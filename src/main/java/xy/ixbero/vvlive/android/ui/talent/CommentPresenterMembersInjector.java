/*
 * Writes the given API service straight into a TalentListPresenter's api field, overwriting any
 * earlier value.
 */
package xy.ixbero.vvlive.android.ui.talent;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class CommentPresenterMembersInjector {

  public static void injectApp(TalentListPresenter instance, ApiService app) {
    instance.api = app;
  }
}
