/*
 * Builds a new SongLoader on every get(), passing it whatever View2 the provider returns at that
 * moment. Nothing is cached here, so repeated calls give distinct loaders.
 */
package xy.ixbero.vvlive.android.media.music;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MusicPresenterFactory implements Factory<SongLoader> {
  private final Provider<MusicListContract.View2> provider;

  public MusicPresenterFactory(Provider<MusicListContract.View2> provider) {
    this.provider = provider;
  }

  @Override
  public SongLoader get() {
    return new SongLoader(provider.get());
  }

  public static Factory<SongLoader> createFactory(Provider<MusicListContract.View2> provider) {
    return new MusicPresenterFactory(provider);
  }
}
