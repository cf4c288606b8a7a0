/*
 * Sets a CouponListPresenter's apiService field to the given ApiService; TicketsPresenterFactory
 * calls it right after constructing the presenter.
 */
package xy.ixbero.vvlive.android.ui.activities;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class TicketsPresenterInjector {
  public static void injectServices(CouponListPresenter instance, ApiService services) {
    instance.apiService = services;
  }
}
