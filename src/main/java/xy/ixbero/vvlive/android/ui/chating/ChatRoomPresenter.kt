package xy.ixbero.vvlive.android.ui.chating

import android.support.v4.app.FragmentActivity

class ChatRoomPresenter(val chatActivity: FragmentActivity) {

    /**
     * Returns a new fragment on every call.
     */
    fun createChatRoom(): ChatRoomContract.ChatRoomView {
        return ChatRoomFragment()
    }

    fun asPresenter(p: ChatRoomPresenter2): ChatRoomContract.ChatPresenter {
        return p
    }

    fun getTitle(p: ChatRoomContract.ChatPresenter): String {
        // The id of the presenter's room: the child screens ask the server with it.
        return p.getRoom().id
    }

    fun createMusicMix(): MusicMixFragment {
        return MusicMixFragment()
    }
}
