package xy.ixbero.vvlive.android.media.music;

public final class MusicListInjector {

  /**
   * Assigns the presenter field directly, so that field must be non-private in the same package.
   */
  public static void inject(MusicListFragment target, MusicListContract.Presenter presenter) {
    target.presenter = presenter;
  }
}
