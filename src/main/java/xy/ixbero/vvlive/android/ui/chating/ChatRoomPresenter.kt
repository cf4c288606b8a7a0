package xy.ixbero.vvlive.android.ui.chating

import android.support.v4.app.FragmentActivity

class ChatRoomPresenter(val chatActivity: FragmentActivity) {

    /**
     * Returns a new fragment on every call.
     */
    fun onCreateChatRoom(): ChatContract.ChatRepository {
        val f = ChatRoomFragment()
        return f
    }

    fun presenter(p: ChatPresenterImpl): ChatContract.ChatPresenter {
        return p
    }

    fun title(p: ChatContract.ChatPresenter): String {
        // The title is the name of the presenter's current seat.
        return p.currentSeat.name
    }

    fun createMusicMixFragment(): MusicMixFragment {
        return MusicMixFragment()
    }
}
