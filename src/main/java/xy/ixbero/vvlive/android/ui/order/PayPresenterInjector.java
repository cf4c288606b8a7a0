/*
 * Sets an OrderPayPresenter's api field; both PayPresenterFactory and AddOrderFactory call it.
 */
package xy.ixbero.vvlive.android.ui.order;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class PayPresenterInjector {
	public static void injectComponent(OrderPayPresenter orderPresenter, ApiService apiService){
		orderPresenter.api = apiService;
	}
}
