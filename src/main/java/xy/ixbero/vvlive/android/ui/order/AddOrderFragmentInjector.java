/*
 * Static setters that write straight into an AddOrderFragment's presenter and baseOrderId fields;
 * neither checks for null.
 */
package xy.ixbero.vvlive.android.ui.order;

public final class AddOrderFragmentInjector {
	public static void injectPresenter(AddOrderFragment mAddOrderFragment, AddOrderContract.Presenter presenter){
		mAddOrderFragment.presenter = presenter;
	}
	public static void injectName(AddOrderFragment mAddOrderFragment, String baseOrderId2) {
		mAddOrderFragment.baseOrderId = baseOrderId2;
	}
	
}
