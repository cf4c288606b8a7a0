/*
 * Supplies OrderPresenter instances for dependency injection. get() calls newInstance(), which
 * builds a presenter around the view from viewProvider and then sets its api through
 * OrderPresenterInjector. Every get() creates a new presenter and asks both providers again.
 */
package xy.ixbero.vvlive.android.ui.order;

import dagger.internal.Factory;
import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class OrderPresenterFactory implements Factory<OrderPresenter> {
	private final Provider<OrderContract.View> viewProvider;
	private final Provider<ApiService> apiServiceProvider;

	@Override
	public OrderPresenter get() {
		return newInstance();
	}

	public OrderPresenterFactory(Provider<OrderContract.View> viewProvider, Provider<ApiService> apiServiceProvider) {
		this.viewProvider = viewProvider;
		this.apiServiceProvider = apiServiceProvider;
	}

	public OrderPresenter newInstance() {
		// The view is fetched before the ApiService, so a failing view provider stops the build
		// before api is requested.
		OrderPresenter mOrderPresenter = new OrderPresenter(viewProvider.get());
		OrderPresenterInjector.injectComponent(mOrderPresenter, apiServiceProvider.get());
		return mOrderPresenter;
	}

	public static Factory<OrderPresenter> create(Provider<OrderContract.View> viewProvider, Provider<ApiService> apiServiceProvider) {
		return new OrderPresenterFactory(viewProvider, apiServiceProvider);
	}
}
