package xy.ixbero.vvlive.android.ui.user;

public final class FragmentFieldInjector {

  /**
   * Sets the presenter field on UserListFragment directly, replacing any earlier one.
   */
  public static void injectPresenter(UserListFragment fragment, UserListContract.Presenter presenter) {
    fragment.presenter = presenter;
  }

}
