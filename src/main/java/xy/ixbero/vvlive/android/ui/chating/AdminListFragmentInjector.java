/*
 * Sets an AdminListFragment's dependencies: the admin presenter through its setter, and the chat
 * presenter directly into its chatPresenter field.
 */
package xy.ixbero.vvlive.android.ui.chating;

public final class AdminListFragmentInjector {
    public static void injectPresenter(
            AdminListFragment instance, AdminContract.AdminPresenter presenter) {
        instance.setPresenter(presenter);
    }

    public static void injectRepository(
            AdminListFragment instance, ChatRoomContract.ChatPresenter presenter) {
        instance.chatPresenter = presenter;
    }
}
