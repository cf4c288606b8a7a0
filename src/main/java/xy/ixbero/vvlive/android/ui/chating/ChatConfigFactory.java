/*
 * Produces a ChatRoomContract.ChatPresenter by passing a ChatRoomPresenter2 to the module's
 * asPresenter method. Each create call first asks viewModelProvider for a ChatRoomPresenter2, then
 * lets the module convert it; checkNotNull rejects a null result.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * A creation functor for {@link ChatRoomContract.ChatPresenter}
 */
public final class ChatConfigFactory implements Factory {
  private final ChatRoomPresenter module;

  private final Provider<ChatRoomPresenter2> viewModelProvider;

  @Override
  public Object get() {
    return create();
  }

  public ChatConfigFactory(ChatRoomPresenter module,
      Provider<ChatRoomPresenter2> viewModelProvider) {
    this.module = module;
    this.viewModelProvider = viewModelProvider;
  }

  public ChatRoomContract.ChatPresenter create() {
    // The provider is called before asPresenter, so any failure in building ChatRoomPresenter2
    // surfaces here.
    return Preconditions.checkNotNull(module.asPresenter(viewModelProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ChatRoomContract.ChatPresenter> newFactory(ChatRoomPresenter module,
      Provider<ChatRoomPresenter2> viewModelProvider) {
    return new ChatConfigFactory(module, viewModelProvider);
  }
}
