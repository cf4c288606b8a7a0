/*
 * Acts as the chat room's dependency container. From a ChatRoomPresenter module it builds and
 * caches the room view, chat presenter, music mix fragment, host activity and room id. It injects
 * three of these into a ChatRoomFragment and exposes the view, presenter and room id through
 * getRoomView, getPresenter and getRoomId. The presenter is built from the cached view through a
 * ChatRoomPresenter2 factory and is then cached itself, so every caller of one component instance
 * shares a single presenter. The room id comes from the module together with that shared
 * presenter.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v4.app.FragmentActivity;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import xy.ixbero.vvlive.android.component.AppComponent;

public final class ChatRoomComponentImpl implements ChatRoomComponent {
    private Provider<ChatRoomContract.ChatRoomView> userProvider;

    private Provider<ChatRoomPresenter2> userFactory;

    private Provider<ChatRoomContract.ChatPresenter> userRepositoryProvider;

    private Provider<MusicMixFragment> musicMixFragmentProvider;

    private Provider<FragmentActivity> activityProvider;

    private Provider<String> roomIdProvider;

    private ChatRoomComponentImpl(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        this.userProvider = DoubleCheck.provider(ChatRepositoryFactory.newFactory(builder.module));
        // Not cached, but only the cached provider below reads it, so through this path it runs at
        // most once.
        this.userFactory = RoomViewModelFactory.newFactory(userProvider);
        this.userRepositoryProvider =
                DoubleCheck.provider(ChatConfigFactory.newFactory(builder.module, userFactory));
        this.musicMixFragmentProvider =
                DoubleCheck.provider(ChatFragmentFactory.newFactory(builder.module));
        this.activityProvider = DoubleCheck.provider(ChatActivityFactory.newFactory(builder.module));
        // This depends on userRepositoryProvider and must be created after it. Reading the room id
        // first builds the presenter if it does not exist yet.
        this.roomIdProvider = DoubleCheck.provider(ChatNameFactory.newFactory(builder.module, userRepositoryProvider));
    }

    @Override
    public void inject(ChatRoomFragment fragment) {
        injectChatRoomFragment(fragment);
    }

    @Override
    public ChatRoomContract.ChatRoomView getRoomView() {
        return userProvider.get();
    }

    @Override
    public ChatRoomContract.ChatPresenter getPresenter() {
        return userRepositoryProvider.get();
    }

    @Override
    public String getRoomId() {
        return roomIdProvider.get();
    }

    /**
     * Each call reads the cached providers, so repeated injections give fragments the same
     * presenter, music mix fragment and activity.
     */
    private ChatRoomFragment injectChatRoomFragment(ChatRoomFragment instance) {
        ChatRoomFragmentInjector.injectRepository(instance, userRepositoryProvider.get());
        ChatRoomFragmentInjector.injectMusicMix(instance, musicMixFragmentProvider.get());
        ChatRoomFragmentInjector.injectActivity(instance, activityProvider.get());
        return instance;
    }

    public static final class Builder {
        private ChatRoomPresenter module;

        private AppComponent component;

        private Builder() {
        }

        /**
         * Both the module and the AppComponent must be set, or build throws IllegalStateException.
         */
        public ChatRoomComponent build() {
            if (module == null) {
                throw new IllegalStateException(
                        ChatRoomPresenter.class.getCanonicalName() + " must be set");
            }
            if (component == null) {
                throw new IllegalStateException(
                        AppComponent.class.getCanonicalName() + " must be set");
            }
            return new ChatRoomComponentImpl(this);
        }

        public Builder chatRoomPresenter(ChatRoomPresenter module) {
            // checkNotNull rejects a null argument at once, so the failure surfaces here rather
            // than at build time.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder appComponent(AppComponent component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }
}
