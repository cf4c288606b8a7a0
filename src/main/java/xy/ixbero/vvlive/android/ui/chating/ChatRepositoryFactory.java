/*
 * Obtains a ChatRoomContract.ChatRoomView from the module's createChatRoom on each request, and
 * throws NullPointerException if the module returns null. RoomViewModelFactory takes a provider of
 * this same type to build ChatRoomPresenter2.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A creation functor for {@link ChatRoomContract.ChatRoomView}
 */
public final class ChatRepositoryFactory implements Factory {
  private final ChatRoomPresenter module;

  @Override
  public Object get() {
    return create();
  }

  public ChatRepositoryFactory(ChatRoomPresenter module) {
    this.module = module;
  }

  public ChatRoomContract.ChatRoomView create() {
    return Preconditions.checkNotNull(module.createChatRoom(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ChatRoomContract.ChatRoomView> newFactory(ChatRoomPresenter module) {
    return new ChatRepositoryFactory(module);
  }
}
