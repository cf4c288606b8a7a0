package xy.ixbero.vvlive.android.media.pick;

public final class VideoPickerInjector {

  /**
   * Assigns the presenter field directly, so that field must be non-private in the same package.
   */
  public static void inject(VideoPickerActivity target, VideoPickerTypes.ResultCallback presenter) {
    target.presenter = presenter;
  }
}
