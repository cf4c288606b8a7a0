/*
 * Exposes an OnlineUserListPresenter as ChatRoomContract.Presenter by passing it through the
 * OnlineUsersModule's toPresenter method. It fetches a presenter from its provider on every get
 * call.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class OnlinePresenterProviderFactory implements Factory<ChatRoomContract.Presenter> {
    private final OnlineUsersModule module;

    private final Provider<OnlineUserListPresenter> presenterProvider;

    public OnlinePresenterProviderFactory(
            OnlineUsersModule module, Provider<OnlineUserListPresenter> presenterProvider) {
        this.module = module;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public ChatRoomContract.Presenter get() {
        // A null from toPresenter is rejected with NullPointerException. The result is shared only
        // when a caching provider wraps this factory.
        return Preconditions.checkNotNull(
                module.toPresenter(presenterProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<ChatRoomContract.Presenter> create(
            OnlineUsersModule module, Provider<OnlineUserListPresenter> presenterProvider) {
        return new OnlinePresenterProviderFactory(module, presenterProvider);
    }
}
