/*
 * Builds an AddOrderPresenter for dependency injection. get() delegates to newInstance(), which
 * constructs the presenter from the current view and then sets its api from the ApiService
 * provider. Each call yields a new presenter; nothing is cached.
 */
package xy.ixbero.vvlive.android.ui.order;

import dagger.internal.Factory;
import javax.inject.Provider;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class AddOrderFactory implements Factory<AddOrderPresenter> {
	private final Provider<AddOrderContract.View> viewProvider;
	private final Provider<ApiService> apiServiceProvider;

	@Override
	public AddOrderPresenter get() {
		return newInstance();
	}

	public AddOrderFactory(Provider<AddOrderContract.View> viewProvider, Provider<ApiService> apiServiceProvider) {
		this.viewProvider = viewProvider;
		this.apiServiceProvider = apiServiceProvider;
	}

	public AddOrderPresenter newInstance() {
		AddOrderPresenter mAddOrderPresenter = new AddOrderPresenter(viewProvider.get());
		// Sets api through PayPresenterInjector, the same step PayPresenterFactory uses for its
		// presenter.
		PayPresenterInjector.injectComponent(mAddOrderPresenter, apiServiceProvider.get());
		return mAddOrderPresenter;
	}

	public static Factory<AddOrderPresenter> create(Provider<AddOrderContract.View> viewProvider, Provider<ApiService> apiServiceProvider) {
		return new AddOrderFactory(viewProvider, apiServiceProvider);
	}
}
