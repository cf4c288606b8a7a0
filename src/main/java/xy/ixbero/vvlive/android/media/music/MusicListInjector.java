package xy.ixbero.vvlive.android.media.music;

public final class MusicListInjector {

  /**
   * Hands the presenter over through the view's setPresenter (its field is private).
   */
  public static void inject(MusicListFragment target, MusicListContract.Presenter presenter) {
    target.setPresenter(presenter);
  }
}
