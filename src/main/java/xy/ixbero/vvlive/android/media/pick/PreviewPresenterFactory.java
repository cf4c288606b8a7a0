/*
 * Creates a new VideoListPresenter on each get(), built from the VideoListCallback the provider
 * supplies at that call. The result is returned without a null check.
 */
package xy.ixbero.vvlive.android.media.pick;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PreviewPresenterFactory implements Factory<VideoListPresenter> {
  private final Provider<VideoPickerTypes.VideoListCallback> provider;

  public PreviewPresenterFactory(Provider<VideoPickerTypes.VideoListCallback> provider) {
    this.provider = provider;
  }

  @Override
  public VideoListPresenter get() {
    return new VideoListPresenter(provider.get());
  }

  public static Factory<VideoListPresenter> createFactory(Provider<VideoPickerTypes.VideoListCallback> provider) {
    return new PreviewPresenterFactory(provider);
  }
}
