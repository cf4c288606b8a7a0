package xy.ixbero.vvlive.android.ui;

/**
 * Hands presenter over through setPresenter. A later call replaces the earlier presenter.
 */
public final class SearchActivityInjector {
  public static void injectPresenter(SearchActivity instance,
      SearchContract.SearchPresenter presenter) {
    instance.setPresenter(presenter);
  }
}
