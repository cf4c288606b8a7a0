package xy.ixbero.vvlive.android.ui.talent;

import xy.ixbero.vvlive.android.model2.ServiceItem;

/**
 * Sets fields on a CommentListFragment directly, with no null check on either argument.
 */
public final class CommentListFragmentInjector {

  public static void injectTalent(CommentListFragment target, ServiceItem talent) {
    target.talent = talent;
  }

  public static void injectPresenter(CommentListFragment target, TalentListContract.Presenter presenter) {
    target.presenter = presenter;
  }
}
