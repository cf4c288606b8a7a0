/*
 * Pairs the conversation screen's view and presenter: the view is a BaseListListener that receives
 * the item list, and the Startable presenter loads or reloads it on demand.
 */
package xy.ixbero.vvlive.android.ui.im

import xy.ixbero.android.chat.message.ConversationItem
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener

/**
 * The list of the user's one-to-one conversations, newest first.
 */
interface ConversationContract {
    interface ConversationView : BaseListListener<ConversationPresenter> {
        fun showConversations(items: List<ConversationItem>)
    }

    interface ConversationPresenter : Startable {
        fun loadConversations()
    }
}
