/*
 * Builds a new OnlineUserListPresenter on every get call. The room id and the View2 go to its
 * constructor, and the chat presenter is set afterwards through OnlinePresenterInjector. All three
 * values are read from providers at call time, so caching and null checks are left to those
 * providers and to whatever wraps this factory.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class OnlinePresenterFactory implements Factory<OnlineUserListPresenter> {
    private final Provider<String> roomIdProvider;

    private final Provider<ChatRoomContract.View2> viewProvider;

    private final Provider<ChatRoomContract.ChatPresenter> chatPresenterProvider;

    public OnlinePresenterFactory(
            Provider<String> roomIdProvider,
            Provider<ChatRoomContract.View2> viewProvider,
            Provider<ChatRoomContract.ChatPresenter> chatPresenterProvider) {
        this.roomIdProvider = roomIdProvider;
        this.viewProvider = viewProvider;
        this.chatPresenterProvider = chatPresenterProvider;
    }

    @Override
    public OnlineUserListPresenter get() {
        // The room id is read before the view, following the constructor's argument order.
        OnlineUserListPresenter instance =
                new OnlineUserListPresenter(roomIdProvider.get(), viewProvider.get());
        // Because this assignment happens after construction, the constructor runs before
        // chatPresenter is set and cannot rely on it.
        OnlinePresenterInjector.injectRepository(instance, chatPresenterProvider.get());
        return instance;
    }

    public static Factory<OnlineUserListPresenter> create(
            Provider<String> roomIdProvider,
            Provider<ChatRoomContract.View2> viewProvider,
            Provider<ChatRoomContract.ChatPresenter> chatPresenterProvider) {
        return new OnlinePresenterFactory(roomIdProvider, viewProvider, chatPresenterProvider);
    }
}
