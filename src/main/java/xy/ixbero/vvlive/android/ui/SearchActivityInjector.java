package xy.ixbero.vvlive.android.ui;

/**
 * Assigns presenter directly. A later call replaces the earlier presenter.
 */
public final class SearchActivityInjector {
  public static void injectPresenter(SearchActivity instance,
      SearchContract.SearchPresenter presenter) {
    instance.presenter = presenter;
  }
}
