package xy.ixbero.vvlive.android.ui.talent;

public final class TalentDetailFragmentInjector {

  /**
   * Sets the presenter through setPresenter; a later call replaces the earlier value.
   */
  public static void injectPresenter(TalentDetailFragment target, TalentDetailContract.TalentPresenter presenter) {
    target.setPresenter(presenter);
  }
}
