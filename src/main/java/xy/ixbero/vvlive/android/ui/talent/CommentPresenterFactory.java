/*
 * Builds a new TalentListPresenter on each get. It pulls a view and a string key from their
 * providers for the constructor, then sets the API service field through the members injector. The
 * constructor finishes before the API field is set, so the constructor cannot use it.
 */
package xy.ixbero.vvlive.android.ui.talent;

import dagger.internal.Factory;
import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class CommentPresenterFactory implements Factory<TalentListPresenter> {

  private final Provider<TalentListContract.View2> modelProvider;

  private final Provider<String> keyProvider;

  private final Provider<ApiService> appProvider;

  public CommentPresenterFactory(Provider<TalentListContract.View2> modelProvider,
      Provider<String> keyProvider,
      Provider<ApiService> appProvider) {
    this.modelProvider = modelProvider;
    this.keyProvider = keyProvider;
    this.appProvider = appProvider;
  }

  @Override
  public TalentListPresenter get() {
    return createPresenter();
  }

  /**
   * The providers are read in this order: view, then key, then API service. Each call yields a
   * distinct presenter.
   */
  public TalentListPresenter createPresenter() {
    TalentListPresenter instance = new TalentListPresenter(modelProvider.get(), keyProvider.get());
    CommentPresenterMembersInjector.injectApp(instance, appProvider.get());
    return instance;
  }

  public static Factory<TalentListPresenter> create(Provider<TalentListContract.View2> modelProvider,
      Provider<String> keyProvider,
      Provider<ApiService> appProvider) {
    return new CommentPresenterFactory(modelProvider, keyProvider, appProvider);
  }
}
