/*
 * Stores the given ApiService in a HomePresenter's api field, overwriting any earlier value.
 */
package xy.ixbero.vvlive.android.ui;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class ViewModelInjector {
    public static void injectRepository(HomePresenter instance, ApiService repository) {
        instance.api = repository;
    }
}
