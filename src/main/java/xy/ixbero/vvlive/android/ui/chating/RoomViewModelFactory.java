/*
 * Builds a new ChatRoomPresenter2 on each get or create call, passing it a
 * ChatRoomContract.ChatRoomView taken from repositoryProvider at that moment.
 * ChatRepositoryFactory produces that view type, and ChatConfigFactory consumes
 * ChatRoomPresenter2.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * A creation functor for {@link ChatRoomPresenter2}
 */
public final class RoomViewModelFactory implements Factory {
  private final Provider<ChatRoomContract.ChatRoomView> repositoryProvider;

  @Override
  public Object get() {
    return create();
  }

  public RoomViewModelFactory(Provider<ChatRoomContract.ChatRoomView> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public ChatRoomPresenter2 create() {
    return new ChatRoomPresenter2(repositoryProvider.get());
  }

  public static Factory<ChatRoomPresenter2> newFactory(
      Provider<ChatRoomContract.ChatRoomView> repositoryProvider) {
    return new RoomViewModelFactory(repositoryProvider);
  }
}
