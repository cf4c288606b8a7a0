/*
 * Hands out the MusicMixFragment built by the module's createMusicMix, calling it on every get or
 * create and rejecting a null result with a NullPointerException.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A creation functor for {@link MusicMixFragment}
 */
public final class ChatFragmentFactory implements Factory {
  private final ChatRoomPresenter module;

  @Override
  public Object get() {
    return create();
  }

  public ChatFragmentFactory(ChatRoomPresenter module) {
    this.module = module;
  }

  public MusicMixFragment create() {
    return Preconditions.checkNotNull(module.createMusicMix(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns a new ChatFragmentFactory bound to the given module.
   */
  public static Factory<MusicMixFragment> newFactory(ChatRoomPresenter module) {
    return new ChatFragmentFactory(module);
  }
}
