/*
 * Exposes the View2 held by the wrapper module. get() rejects a null view with an exception rather
 * than returning it.
 */
package xy.ixbero.vvlive.android.media.music;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MusicListenerFactory implements Factory<MusicListContract.View2> {
  private final MusicViewWrapper module;

  public MusicListenerFactory(MusicViewWrapper module) {
    this.module = module;
  }

  @Override
  public MusicListContract.View2 get() {
    return Preconditions.checkNotNull(module.getView(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MusicListContract.View2> createFactory(MusicViewWrapper module) {
    return new MusicListenerFactory(module);
  }
}
