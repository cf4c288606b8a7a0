package xy.ixbero.vvlive.android.ui;

/**
 * Assigns presenter directly. A later call replaces the earlier presenter.
 */
public final class NearbyFragmentInjector {
  public static void injectFragment(NearbyFragment instance,
      PeopleContract.PeoplePresenter presenter) {
    instance.presenter = presenter;
  }
}
