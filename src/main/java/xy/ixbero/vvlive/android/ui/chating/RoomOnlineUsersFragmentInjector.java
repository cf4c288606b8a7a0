/*
 * Passes the online users presenter to a RoomOnlineUsersFragment through its setPresenter method.
 */
package xy.ixbero.vvlive.android.ui.chating;

public final class RoomOnlineUsersFragmentInjector {
    public static void injectPresenter(
            RoomOnlineUsersFragment instance, ChatRoomContract.Presenter presenter) {
        instance.setPresenter(presenter);
    }
}
