/*
 * Builds a new AdminPresenterImpl on every get call. The constructor receives an admin view, and
 * the chat presenter field is set afterwards through AdminInteractorInjector. Both values are read
 * from the supplied providers at call time, so whether they are shared or fresh depends on those
 * providers.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class AdminInteractorFactory implements Factory<AdminPresenterImpl> {
    private final Provider<AdminContract.AdminView> viewProvider;

    private final Provider<ChatRoomContract.ChatPresenter> chatPresenterProvider;

    public AdminInteractorFactory(
            Provider<AdminContract.AdminView> viewProvider,
            Provider<ChatRoomContract.ChatPresenter> chatPresenterProvider) {
        this.viewProvider = viewProvider;
        this.chatPresenterProvider = chatPresenterProvider;
    }

    @Override
    public AdminPresenterImpl get() {
        // The view is passed to the constructor, while the chat presenter is only assigned
        // afterwards, so the constructor cannot read it.
        AdminPresenterImpl instance = new AdminPresenterImpl(viewProvider.get());
        AdminInteractorInjector.injectRepository(instance, chatPresenterProvider.get());
        return instance;
    }

    public static Factory<AdminPresenterImpl> create(
            Provider<AdminContract.AdminView> viewProvider,
            Provider<ChatRoomContract.ChatPresenter> chatPresenterProvider) {
        return new AdminInteractorFactory(viewProvider, chatPresenterProvider);
    }
}
