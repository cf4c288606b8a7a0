/*
 * Sets an OrderFragment's presenter field directly, with no null check or other logic.
 */
package xy.ixbero.vvlive.android.ui.order;

public final class OrderFragmentInjector {
	public static void injectPresenter(OrderFragment mOrderFragment, OrderContract.Presenter presenter){
		mOrderFragment.presenter = presenter;
	}
}
