package xy.ixbero.vvlive.android.ui.talent;

public final class TalentDetailFragmentInjector {

  /**
   * Sets the presenter field directly; a later call replaces the earlier value.
   */
  public static void injectPresenter(TalentDetailFragment target, TalentDetailContract.TalentPresenter presenter) {
    target.presenter = presenter;
  }
}
