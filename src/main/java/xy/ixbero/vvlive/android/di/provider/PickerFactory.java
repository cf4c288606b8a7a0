/*
 * Turns a VideoListPresenter into a VideoPickerTypes.ResultCallback. get() pulls a presenter from
 * pickerProvider, passes it to module.providePicker, and returns the result. A null result from
 * the module throws NullPointerException.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.media.pick.VideoListPresenter;
import xy.ixbero.vvlive.android.media.pick.VideoPickerTypes.ResultCallback;

public final class PickerFactory implements Factory<ResultCallback> {
  private final VideoPickerModule module;

  /**
   * Kept as a Provider so the presenter is obtained only when get() runs, not when the factory is
   * built.
   */
  private final javax.inject.Provider<VideoListPresenter> pickerProvider;

  public PickerFactory(VideoPickerModule module,
      javax.inject.Provider<VideoListPresenter> pickerProvider) {
    this.module = module;
    this.pickerProvider = pickerProvider;
  }

  @Override
  public ResultCallback get() {
    return providePicker();
  }

  /**
   * A fresh presenter lookup happens on every call, before the module method runs.
   */
  public ResultCallback providePicker() {
    return Preconditions.checkNotNull(module.providePicker(pickerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ResultCallback> create(VideoPickerModule module,
      javax.inject.Provider<VideoListPresenter> pickerProvider) {
    return new PickerFactory(module, pickerProvider);
  }
}
