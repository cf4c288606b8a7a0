/*
 * Supplies the ImageLoader returned by module.provideGlideRequests(). get() delegates to
 * provideTracker, which throws NullPointerException when the module returns null.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.android.glide.ImageLoader;

public final class TrackerFactory implements Factory<ImageLoader> {
  private final AppModule module;

  public TrackerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ImageLoader get() {
    return provideTracker();
  }

  public ImageLoader provideTracker() {
    // No instance is stored here, so each call consults the module again.
    return Preconditions.checkNotNull(module.provideGlideRequests(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ImageLoader> create(AppModule module) {
    return new TrackerFactory(module);
  }
}
