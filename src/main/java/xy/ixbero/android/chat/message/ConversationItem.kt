/*
 * Adapts an SDK conversation into a chat list entry whose time, summary and time text come from
 * whichever is newer, the last message or the conversation's draft. Type and peer are copied once
 * at construction and fix the item's identity. Setting lastMessage clears the cached time text, so
 * the next read reformats it from the new timestamp.
 */
package xy.ixbero.android.chat.message

import com.tencent.TIMConversation
import xy.ixbero.vvlive.android.ui.im.TimeFormatter

open class ConversationItem(val conversation: TIMConversation) : ChatListItem() {
    init {
        type = conversation.type
        name = conversation.peer
    }

    override val preview: String
        get() = name

    private var draftCache = ""

    open var lastMessage: ChatMessage? = null
        set(value) {
            field = value
            // Without this reset timeText would keep showing the previous message's time.
            timeText = null
        }

    open var timeText: String? = null
        get() {
            if (field == null) {
                field = TimeFormatter.formatChatTime(timestamp)
            }
            return field
        }

    // A draft newer than the last message decides the time.
    override val timestamp: Long
        get() {
            val msg = lastMessage
            if (conversation.hasDraft()) {
                if (msg == null) {
                    return conversation.draft.timestamp
                } else if ((msg.message?.timestamp() ?: 0L) < conversation.draft.timestamp) {
                    return conversation.draft.timestamp
                }
            }

            return msg?.message?.timestamp() ?: 0L
        }

    override val summary: String
        get() {
            val msg = lastMessage
            var summary = ""
            if (conversation.hasDraft()) {
                val draft = conversation.draft
                // Same draft-versus-message test as timestamp, so summary and time always describe
                // the same source.
                if (msg == null || (msg.message?.timestamp() ?: 0L) < conversation.draft.timestamp) {
                    summary = "[草稿] ${conversation.draft}"
                } else {
                    summary = msg.displayText
                }
            } else {
                summary = msg?.displayText ?: ""
            }
            return summary
        }

    override val unreadCount: Int
        get() = conversation.unreadMessageNum.toInt()
}
