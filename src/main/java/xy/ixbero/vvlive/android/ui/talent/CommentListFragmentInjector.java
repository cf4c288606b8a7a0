package xy.ixbero.vvlive.android.ui.talent;

import xy.ixbero.vvlive.android.model2.ServiceItem;

/**
 * Sets the talent field directly and the presenter through setPresenter on a CommentListFragment.
 */
public final class CommentListFragmentInjector {

  public static void injectTalent(CommentListFragment target, ServiceItem talent) {
    target.talent = talent;
  }

  public static void injectPresenter(CommentListFragment target, TalentListContract.Presenter presenter) {
    target.setPresenter(presenter);
  }
}
