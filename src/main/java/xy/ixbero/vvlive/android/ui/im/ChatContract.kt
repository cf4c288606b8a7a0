/*
 * Contracts between a chat screen and its presenter. The presenter is also a UserProvider, so a
 * view can pass it directly to ChatAdapter.setUserProvider. The view receives whole pages through
 * showMessages and single messages through appendMessage.
 */
package xy.ixbero.vvlive.android.ui.im

import com.tencent.TIMMessage
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.User

interface ChatContract {
    interface ChatPresenter : Startable, UserProvider {
        fun setConversation(peerId: String)
        /**
         * SystemChatFragment passes null for the first page, then the TIMMessage of the oldest
         * shown message when the list reaches the top.
         */
        fun loadMoreMessages(forwardTo: TIMMessage?)
        fun sendMessage(msg: TIMMessage)
        fun loadOrder()
        fun getActiveOrderId(): String?
        fun isLoading(): Boolean
    }

    interface UserProvider {
        fun getPeerUser(): User?
        fun getSelfUser(): User?
    }

    interface ChatView : BaseListListener<ChatPresenter> {
        /**
         * SystemChatFragment treats null as a request to redraw the whole list.
         */
        fun appendMessage(msg: ChatMessage?)
        fun showMessages(msgList: List<ChatMessage>)
        fun onCustomEvent(order: ServiceOrder?)
        fun onUserUpdated(user: User)
    }
}
