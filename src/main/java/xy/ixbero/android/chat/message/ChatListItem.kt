/*
 * Base for chat list entries: subclasses supply summary, unread count and timestamp, identity
 * rests on name and conversation type, and the natural order puts the newest timestamp first.
 */
package xy.ixbero.android.chat.message

import com.tencent.TIMConversationType

abstract class ChatListItem : Comparable<ChatListItem> {
    open var type: TIMConversationType? = null
        protected set

    open var name = ""
        protected set
    open val preview = ""

    var tag: Any? = null

    abstract val summary: String

    abstract val unreadCount: Int

    abstract val timestamp: Long

    override fun compareTo(other: ChatListItem): Int = compareByTime(other)

    /**
     * Timestamp, unread count and tag play no part in equality; only name and type count, matching
     * hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ChatListItem) {
            return name == other.name && type == other.type
        }
        return false
    }

    override fun hashCode(): Int {
        return name.hashCode() * 31 + ((type?.hashCode()) ?: 0)
    }

    // Newer items sort first.
    open fun compareByTime(other: ChatListItem): Int {
        // Example: timestamps 200 and 100 give -1, so the 200 item sorts ahead.
        val time = timestamp
        val otherTime = other.timestamp
        if (time < otherTime)
            return 1
        else if (time > otherTime)
            return -1
        else
            return 0
    }
}
