package xy.ixbero.vvlive.android.ui;

/**
 * Hands presenter over through setPresenter. A later call replaces the earlier presenter.
 */
public final class NearbyFragmentInjector {
  public static void injectFragment(NearbyFragment instance,
      PeopleContract.PeoplePresenter presenter) {
    instance.setPresenter(presenter);
  }
}
