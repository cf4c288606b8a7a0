/*
 * Assigns the chat presenter directly to an AdminPresenterImpl's chatPresenter field.
 */
package xy.ixbero.vvlive.android.ui.chating;

public final class AdminInteractorInjector {
    public static void injectRepository(
            AdminPresenterImpl instance, ChatRoomContract.ChatPresenter presenter) {
        instance.chatPresenter = presenter;
    }
}
