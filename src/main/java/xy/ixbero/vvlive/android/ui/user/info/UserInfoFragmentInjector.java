package xy.ixbero.vvlive.android.ui.user.info;

public final class UserInfoFragmentInjector {
  public static void injectPresenter(final UserInfoFragment fragment,
                                     UserInfoContract.UserInfoPresenter presenter) {
    // Sets the fragment's presenter; a null presenter is stored unchanged.
    fragment.setPresenter(presenter);
  }
}
