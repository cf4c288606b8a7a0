/*
 * Supplies the VideoListCallback that VideoPickerModule returns from getView(). get() delegates to
 * providePickerResult, which rejects null with NullPointerException.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.media.pick.VideoPickerTypes.VideoListCallback;

public final class PickerResultFactory implements Factory<VideoListCallback> {
  private final VideoPickerModule module;

  public PickerResultFactory(VideoPickerModule module) {
    this.module = module;
  }

  @Override
  public VideoListCallback get() {
    return providePickerResult();
  }

  /**
   * Unlike PickerFactory, no provider is consulted here; the callback comes from module.getView()
   * alone.
   */
  public VideoListCallback providePickerResult() {
    return Preconditions.checkNotNull(module.getView(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VideoListCallback> create(VideoPickerModule module) {
    return new PickerResultFactory(module);
  }
}
