/*
 * Writes the given ApiService into an OrderPresenter's api field; nothing else is set or checked.
 */
package xy.ixbero.vvlive.android.ui.order;

import xy.ixbero.vvlive.android.auth.ApiService;

public final class OrderPresenterInjector {
	public static void injectComponent(OrderPresenter orderPresenter,ApiService apiService){
		orderPresenter.api = apiService;
	}
}
