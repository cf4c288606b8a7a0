/*
 * Sets the api field of a SearchPresenterImpl, replacing any value it held.
 */
package xy.ixbero.vvlive.android.ui;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class ModelInjector {
  public static void injectRepository(SearchPresenterImpl instance,
      ApiService repository) {
    instance.api = repository;
  }
}
