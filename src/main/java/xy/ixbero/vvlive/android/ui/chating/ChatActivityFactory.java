/*
 * Supplies the FragmentActivity held by a ChatRoomPresenter module through Dagger's Factory
 * interface, asking the module again on each get or create call.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v4.app.FragmentActivity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A creation functor for {@link FragmentActivity}
 */
public final class ChatActivityFactory implements Factory {
  private final ChatRoomPresenter moduleField;

  @Override
  public Object get() {
    return create();
  }

  public ChatActivityFactory(ChatRoomPresenter moduleField) {
    this.moduleField = moduleField;
  }

  public FragmentActivity create() {
    // A null from getChatActivity fails here with a NullPointerException, because the provided
    // value is not marked nullable.
    return Preconditions.checkNotNull(moduleField.getChatActivity(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FragmentActivity> newFactory(ChatRoomPresenter moduleField) {
    return new ChatActivityFactory(moduleField);
  }
}
