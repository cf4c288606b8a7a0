/*
 * Supplies a MusicListContract.Presenter on demand. Each get() asks the provider for a SongLoader
 * and hands it to the wrapper's toPresenter. If that returns null, Dagger's checkNotNull throws
 * instead of passing the null on.
 */
package xy.ixbero.vvlive.android.media.music;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MusicAdapterFactory implements Factory<MusicListContract.Presenter> {
  private final MusicViewWrapper module;
  private final Provider<SongLoader> provider;

  public MusicAdapterFactory(MusicViewWrapper module, Provider<SongLoader> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public MusicListContract.Presenter get() {
    return Preconditions.checkNotNull(module.toPresenter(provider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MusicListContract.Presenter> createFactory(MusicViewWrapper module, Provider<SongLoader> provider) {
    return new MusicAdapterFactory(module, provider);
  }
}
