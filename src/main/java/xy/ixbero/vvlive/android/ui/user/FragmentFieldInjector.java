package xy.ixbero.vvlive.android.ui.user;

public final class FragmentFieldInjector {

  /**
   * Sets the presenter of FollowListFragment, replacing any earlier one.
   */
  public static void injectPresenter(FollowListFragment fragment, UserListContract.UserListPresenter presenter) {
    fragment.setPresenter(presenter);
  }

}
