/*
 * Builds a CouponListPresenter in two steps. The view from viewProvider goes into the constructor,
 * then TicketsPresenterInjector sets the ApiService from servicesProvider. Each get or create call
 * builds a new presenter and pulls fresh values from both providers.
 */
package xy.ixbero.vvlive.android.ui.activities;

import dagger.internal.Factory;
import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;

/**
 * A creation functor for {@link CouponListPresenter}
 */
public final class TicketsPresenterFactory implements Factory {
  private final Provider<TicketContract.TicketView> viewProvider;

  private final Provider<ApiService> servicesProvider;

  @Override
  public Object get() {
    return create();
  }

  public TicketsPresenterFactory(Provider<TicketContract.TicketView> viewProvider, Provider<ApiService> servicesProvider) {
    this.viewProvider = viewProvider;
    this.servicesProvider = servicesProvider;
  }

  public CouponListPresenter create() {
    CouponListPresenter instance = new CouponListPresenter(viewProvider.get());
    TicketsPresenterInjector.injectServices(instance, servicesProvider.get());
    return instance;
  }

  /**
   * Returns a new, uncached factory typed as a Factory of CouponListPresenter.
   */
  public static Factory<CouponListPresenter> newFactory(Provider<TicketContract.TicketView> viewProvider,
      Provider<ApiService> servicesProvider) {
    return new TicketsPresenterFactory(viewProvider, servicesProvider);
  }
}
