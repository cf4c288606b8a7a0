/*
 * Dagger factory for HomePresenter: createViewModel builds it from the HomeView provider and then
 * sets api through ViewModelInjector, and get returns that result.
 */
package xy.ixbero.vvlive.android.ui;

import dagger.internal.Factory;
import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class ViewModelFactory implements Factory {
  private Provider<HomeContract.HomeView> dataProvider;

  private Provider<ApiService> repositoryProvider;

  public ViewModelFactory(
      Provider<HomeContract.HomeView> dataProvider, Provider<ApiService> repositoryProvider) {
    this.dataProvider = dataProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public Object get() {
    return createViewModel();
  }

  public HomePresenter createViewModel() {
    HomePresenter instance = new HomePresenter(dataProvider.get());
    ViewModelInjector.injectRepository(instance, repositoryProvider.get());
    return instance;
  }

  /**
   * Builds a HomePresenter straight from the given view and returns it without calling
   * ViewModelInjector, so api is not set here.
   */
  public static HomePresenter create(HomeContract.HomeView dataProvider) {
    return new HomePresenter(dataProvider);
  }
}
