/*
 * Derives a String title for the chat room. Each create call fetches a
 * ChatRoomContract.ChatPresenter from nameProvider and passes it to the module's getTitle. Because
 * the provider is read on every call, the title comes from whichever presenter it supplies at that
 * moment, and a null title throws.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * A creation functor for {@link String}
 */
public final class ChatNameFactory implements Factory {
  private final ChatRoomPresenter module;

  private final Provider<ChatRoomContract.ChatPresenter> nameProvider;

  @Override
  public Object get() {
    return create();
  }

  public ChatNameFactory(ChatRoomPresenter module,
      Provider<ChatRoomContract.ChatPresenter> nameProvider) {
    this.module = module;
    this.nameProvider = nameProvider;
  }

  public String create() {
    return Preconditions.checkNotNull(module.getTitle(nameProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<String> newFactory(ChatRoomPresenter module,
      Provider<ChatRoomContract.ChatPresenter> nameProvider) {
    return new ChatNameFactory(module, nameProvider);
  }
}
