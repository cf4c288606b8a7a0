/*
 * Supplies the View2 that an OnlineUsersModule returns from getView, querying the module again on
 * every get call.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UserRepositoryProviderFactory implements Factory<ChatRoomContract.View2> {
    private final OnlineUsersModule module;

    public UserRepositoryProviderFactory(OnlineUsersModule module) {
        this.module = module;
    }

    @Override
    public ChatRoomContract.View2 get() {
        ChatRoomContract.View2 instance = module.getView();
        // Rejects a null view with NullPointerException, so OnlineUserListPresenter never receives
        // null from this factory.
        return Preconditions.checkNotNull(
                instance, "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<ChatRoomContract.View2> create(OnlineUsersModule module) {
        return new UserRepositoryProviderFactory(module);
    }
}
