/*
 * Provides OrderPayPresenter instances for dependency injection. get() defers to newInstance(),
 * which builds the presenter on the PayView from payViewProvider and then injects api from
 * apiServiceProvider through PayPresenterInjector. No instance is cached, so each get() yields a
 * fresh presenter.
 */
package xy.ixbero.vvlive.android.ui.order;

import dagger.internal.Factory;
import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class PayPresenterFactory implements Factory<OrderPayPresenter> {
	private final Provider<OrderContract2.PayView> payViewProvider;
	private final Provider<ApiService> apiServiceProvider;

	@Override
	public OrderPayPresenter get() {
		return newInstance();
	}

	public PayPresenterFactory(Provider<OrderContract2.PayView> payViewProvider, Provider<ApiService> apiServiceProvider) {
		this.payViewProvider = payViewProvider;
		this.apiServiceProvider = apiServiceProvider;
	}

	public OrderPayPresenter newInstance() {
		OrderPayPresenter mOrderPresenter = new OrderPayPresenter(payViewProvider.get());
		// api is set only after construction, so the injected ApiService is not yet available
		// inside the presenter's constructor.
		PayPresenterInjector.injectComponent(mOrderPresenter, apiServiceProvider.get());
		return mOrderPresenter;
	}

	public static Factory<OrderPayPresenter> create(Provider<OrderContract2.PayView> payViewProvider, Provider<ApiService> apiServiceProvider) {
		return new PayPresenterFactory(payViewProvider, apiServiceProvider);
	}
}
