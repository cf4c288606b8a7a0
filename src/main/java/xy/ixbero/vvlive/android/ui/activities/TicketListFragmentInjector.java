/*
 * Assigns a CouponListPresenter straight into a MyTicketListFragment's presenter field.
 */
package xy.ixbero.vvlive.android.ui.activities;

public final class TicketListFragmentInjector {
  public static void injectPresenter(MyTicketListFragment fragment, CouponListPresenter presenter) {
    fragment.presenter = presenter;
  }
}
