/*
 * Hands a VideoPickerActivity its VideoPickerTypes.ResultCallback, built from a VideoPickerModule.
 * The module yields a memoized VideoListCallback, which feeds an unmemoized VideoListPresenter
 * provider. That provider in turn feeds the memoized result callback that inject passes to the
 * activity. The Builder takes the module through module and the AppComponent through initialize,
 * and build fails unless both are set.
 */
package xy.ixbero.vvlive.android.component;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import xy.ixbero.vvlive.android.di.provider.PickerFactory;
import xy.ixbero.vvlive.android.di.provider.PickerResultFactory;
import xy.ixbero.vvlive.android.di.provider.VideoPickerModule;
import xy.ixbero.vvlive.android.media.pick.PreviewPresenterFactory;
import xy.ixbero.vvlive.android.media.pick.VideoListPresenter;
import xy.ixbero.vvlive.android.media.pick.VideoPickerActivity;
import xy.ixbero.vvlive.android.media.pick.VideoPickerTypes;

public final class VideoPickerComponent implements VideoPickerInjector {
  private Provider<VideoPickerTypes.VideoListCallback> viewProvider;

  private Provider<VideoListPresenter> presenterProvider;

  private Provider<VideoPickerTypes.ResultCallback> adapterProvider;

  private VideoPickerComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.viewProvider = DoubleCheck.provider(PickerResultFactory.create(builder.module));

    // Must come after viewProvider, which it receives; it has no DoubleCheck wrapper here.
    this.presenterProvider = PreviewPresenterFactory.createFactory(viewProvider);

    // Memoized, so all activities injected from one component get the same callback.
    this.adapterProvider = DoubleCheck.provider(PickerFactory.create(builder.module, presenterProvider));
  }

  @Override
  public void inject(VideoPickerActivity activity) {
    injectVideoPickerActivity(activity);
  }

  private VideoPickerActivity injectVideoPickerActivity(VideoPickerActivity instance) {
    // The first inject builds the callback; afterwards the cached one is returned.
    xy.ixbero.vvlive.android.media.pick.VideoPickerInjector.inject(instance, adapterProvider.get());
    return instance;
  }

  public static final class Builder {
    private VideoPickerModule module;

    private AppComponent parentComponent;

    private Builder() {}

    public VideoPickerInjector build() {
      if (module == null) {
        throw new IllegalStateException(
            VideoPickerModule.class.getCanonicalName() + " must be set");
      }
      if (parentComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new VideoPickerComponent(this);
    }

    public Builder module(VideoPickerModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    /**
     * Sets the parent AppComponent despite the name, throwing NullPointerException on null.
     */
    public Builder initialize(AppComponent parentComponent) {
      this.parentComponent = Preconditions.checkNotNull(parentComponent);
      return this;
    }
  }
}
