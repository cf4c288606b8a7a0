package xy.ixbero.vvlive.android.ui;

/**
 * Hands presenter over through setPresenter. A later call replaces the earlier presenter.
 */
public final class RecommendListInjector {
  public static void injectFragment(RecommendListFragment instance, HomeContract.Presenter presenter) {
    instance.setPresenter(presenter);
  }
}
