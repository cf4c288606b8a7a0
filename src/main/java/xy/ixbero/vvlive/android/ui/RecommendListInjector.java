package xy.ixbero.vvlive.android.ui;

/**
 * Assigns presenter directly. A later call replaces the earlier presenter.
 */
public final class RecommendListInjector {
  public static void injectFragment(RecommendListFragment instance, HomeContract.Presenter presenter) {
    instance.presenter = presenter;
  }
}
