/*
 * Supplies a RoomOnlineUsersFragment with a ChatRoomContract.Presenter. The Builder requires an
 * OnlineUsersModule and a parent ChatRoomComponent. initialize combines the parent's room id and
 * chat presenter with the module's View2 in a factory for OnlineUserListPresenter, then converts
 * the result through the module into the presenter interface. The View2 and the final presenter
 * are cached per component instance, while the room id and chat presenter are fetched from the
 * parent each time they are needed.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RoomOnlineUsersComponentImpl implements OnlineUsersInjector {
    private Provider<String> roomIdProvider;

    private Provider<ChatRoomContract.View2> onlineRepositoryProvider;

    private Provider<ChatRoomContract.ChatPresenter> userRepositoryProvider;

    private Provider<OnlineUserListPresenter> presenterFactory;

    private Provider<ChatRoomContract.Presenter> presenterProvider;

    private RoomOnlineUsersComponentImpl(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        this.roomIdProvider = new RoomIdProvider(builder.component);
        // Cached, so the module's view is requested once per component.
        this.onlineRepositoryProvider =
                DoubleCheck.provider(UserRepositoryProviderFactory.create(builder.module));
        this.userRepositoryProvider = new UserRepositoryProvider(builder.component);
        // This must come after its three input providers, which it captures as arguments.
        this.presenterFactory =
                OnlinePresenterFactory.create(
                        roomIdProvider, onlineRepositoryProvider, userRepositoryProvider);
        // Caching this provider means OnlineUserListPresenter is constructed at most once per
        // component instance.
        this.presenterProvider =
                DoubleCheck.provider(
                        OnlinePresenterProviderFactory.create(builder.module, presenterFactory));
    }

    @Override
    public void inject(RoomOnlineUsersFragment fragment) {
        injectRoomOnlineUsersFragment(fragment);
    }

    private RoomOnlineUsersFragment injectRoomOnlineUsersFragment(
            RoomOnlineUsersFragment instance) {
        // Every fragment injected by the same component instance receives the same presenter.
        RoomOnlineUsersFragmentInjector.injectPresenter(instance, presenterProvider.get());
        return instance;
    }

    public static final class Builder {
        private OnlineUsersModule module;

        private ChatRoomComponent component;

        private Builder() {
        }

        /**
         * If either setter was skipped, this throws IllegalStateException naming the missing part.
         */
        public OnlineUsersInjector build() {
            if (module == null) {
                throw new IllegalStateException(
                        OnlineUsersModule.class.getCanonicalName() + " must be set");
            }
            if (component == null) {
                throw new IllegalStateException(
                        ChatRoomComponent.class.getCanonicalName() + " must be set");
            }
            return new RoomOnlineUsersComponentImpl(this);
        }

        public Builder onlineUsersModule(OnlineUsersModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder chatRoomComponent(ChatRoomComponent component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

    /**
     * This provider and the one below both forward to the parent on every get and throw
     * NullPointerException if it returns null.
     */
    private static class RoomIdProvider implements Provider<String> {
        private final ChatRoomComponent component;

        RoomIdProvider(ChatRoomComponent component) {
            this.component = component;
        }

        @Override
        public String get() {
            return Preconditions.checkNotNull(
                    component.getRoomId(), "Cannot return null from a non-@Nullable component method");
        }
    }

    private static class UserRepositoryProvider implements Provider<ChatRoomContract.ChatPresenter> {
        private final ChatRoomComponent component;

        UserRepositoryProvider(ChatRoomComponent component) {
            this.component = component;
        }

        @Override
        public ChatRoomContract.ChatPresenter get() {
            return Preconditions.checkNotNull(component.getPresenter(), "Cannot return null from a non-@Nullable component method");
        }
    }
}
