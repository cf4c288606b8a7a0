/*
 * Dagger factory for NearbyPeoplePresenter: the people list view goes into the constructor, and
 * the ApiService and LocationProvider are then set through PresenterInjector. get, createPresenter
 * and the static create all end in the same build.
 */
package xy.ixbero.vvlive.android.ui;

import dagger.internal.Factory;
import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;
import xy.ixbero.vvlive.android.location.LocationProvider;

public final class PresenterFactory implements Factory {
  /**
   * Supplies the PeopleListView passed to the presenter's constructor; clientProvider likewise
   * supplies the LocationProvider stored as rxLocation.
   */
  private final Provider<PeopleContract.PeopleListView> dataSourceProvider;

  private final Provider<ApiService> repositoryProvider;

  private final Provider<LocationProvider> clientProvider;

  @Override
  public Object get() {
    return createPresenter();
  }

  public PresenterFactory(Provider<PeopleContract.PeopleListView> dataSourceProvider, Provider<ApiService> repositoryProvider,
      Provider<LocationProvider> clientProvider) {
    this.dataSourceProvider = dataSourceProvider;
    this.repositoryProvider = repositoryProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * Both injections happen after construction, so api and rxLocation are not yet set while the
   * constructor runs.
   */
  public NearbyPeoplePresenter createPresenter() {
    NearbyPeoplePresenter instance = new NearbyPeoplePresenter(dataSourceProvider.get());
    PresenterInjector.injectRepository(instance, repositoryProvider.get());
    PresenterInjector.injectClient(instance, clientProvider.get());
    return instance;
  }

  public static Factory<NearbyPeoplePresenter> create(Provider<PeopleContract.PeopleListView> dataSourceProvider,
      Provider<ApiService> repositoryProvider, Provider<LocationProvider> clientProvider) {
    return new PresenterFactory(dataSourceProvider, repositoryProvider, clientProvider);
  }
}
