/*
 * Assigns the chat presenter directly to an OnlineUserListPresenter's chatPresenter field.
 */
package xy.ixbero.vvlive.android.ui.chating;

public final class OnlinePresenterInjector {
    public static void injectRepository(
            OnlineUserListPresenter instance, ChatRoomContract.ChatPresenter presenter) {
        instance.chatPresenter = presenter;
    }
}
