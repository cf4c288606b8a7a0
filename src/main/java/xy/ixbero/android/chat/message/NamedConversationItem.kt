/*
 * Conversation entry whose preview shows a given display name instead of the peer; equality still
 * uses the peer.
 */
package xy.ixbero.android.chat.message

import com.tencent.TIMConversation

class NamedConversationItem(conversation: TIMConversation, name: String) : ConversationItem(conversation) {
    private var displayName: String = name

    override val preview: String
        get() = displayName
}
