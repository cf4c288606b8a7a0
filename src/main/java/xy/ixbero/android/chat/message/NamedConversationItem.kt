package xy.ixbero.android.chat.message

import com.tencent.TIMConversation

class NamedConversationItem(conversation: TIMConversation, name: String) : ConversationItem(conversation) {
    private var name2: String = name

    /**
     * Only preview shows the supplied name. Equality still uses the peer.
     */
    override val preview: String
        get() = name2
}
