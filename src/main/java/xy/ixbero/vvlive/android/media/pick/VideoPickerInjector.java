package xy.ixbero.vvlive.android.media.pick;

public final class VideoPickerInjector {

  /**
   * Hands the presenter over through the view's setPresenter (its field is private).
   */
  public static void inject(VideoPickerActivity target, VideoPickerTypes.ResultCallback presenter) {
    target.setPresenter(presenter);
  }
}
