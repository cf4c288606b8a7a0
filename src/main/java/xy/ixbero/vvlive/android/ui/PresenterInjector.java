/*
 * Field setters for NearbyPeoplePresenter: injectRepository stores the ApiService in api and
 * injectClient stores the LocationProvider in rxLocation, each overwriting the previous value.
 */
package xy.ixbero.vvlive.android.ui;

import xy.ixbero.vvlive.android.auth.ApiService;
import xy.ixbero.vvlive.android.location.LocationProvider;

public final class PresenterInjector {
  public static void injectRepository(NearbyPeoplePresenter instance, ApiService repository) {
    instance.api = repository;
  }

  public static void injectClient(NearbyPeoplePresenter instance, LocationProvider client) {
    instance.rxLocation = client;
  }
}
