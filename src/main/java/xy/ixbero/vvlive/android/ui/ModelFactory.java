/*
 * Dagger factory for SearchPresenterImpl: it builds the presenter from the SearchView its provider
 * gives, then sets the ApiService through ModelInjector before returning it.
 */
package xy.ixbero.vvlive.android.ui;

import dagger.internal.Factory;
import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class ModelFactory implements Factory {

  private final Provider<SearchContract.SearchView> presenterProvider;

  private final Provider<ApiService> repositoryProvider;

  @Override
  public Object get() {
    return createModel();
  }

  public ModelFactory(Provider<SearchContract.SearchView> presenterProvider,
      Provider<ApiService> repositoryProvider) {
    this.presenterProvider = presenterProvider;
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Construction comes first and api injection second, so api is not yet set while the presenter's
   * constructor runs; each call asks both providers again.
   */
  public SearchPresenterImpl createModel() {
    SearchPresenterImpl instance = new SearchPresenterImpl(presenterProvider.get());
    ModelInjector.injectRepository(instance, repositoryProvider.get());
    return instance;
  }

  public static Factory<SearchPresenterImpl> create(Provider<SearchContract.SearchView> presenterProvider,
      Provider<ApiService> repositoryProvider) {
    return new ModelFactory(presenterProvider, repositoryProvider);
  }
}
