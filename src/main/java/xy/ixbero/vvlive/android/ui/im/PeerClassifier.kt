package xy.ixbero.vvlive.android.ui.im

/**
 * Tells the app's own IM accounts apart from users: "10002" sends the system messages (a read-only
 * conversation), "10003" carries the order notices (custom messages, never shown as a chat
 * notification) and "10004" is the online customer service (a chat answered by the bot commands).
 */
class PeerClassifier {

    /** An official account: its badges show the officer icon instead of the VIP icon. */
    fun isSpecialPeer(id: String?): Boolean = isSystemPeer(id) || isOnlineService(id)

    companion object {
        const val SYSTEM = "10002"
        const val NOTIFY = "10003"
        const val ONLINE_SERVICE = "10004"

        @JvmStatic
        val instance = PeerClassifier()

        @JvmStatic
        fun isSystemPeer(id: String?): Boolean = id == SYSTEM || id == NOTIFY

        @JvmStatic
        fun isNotifyPeer(id: String?): Boolean = id == NOTIFY

        @JvmStatic
        fun isOnlineService(id: String?): Boolean = id == ONLINE_SERVICE

        @JvmStatic
        fun getPeerTitle(id: String?): String = when (id) {
            SYSTEM -> "系统消息"
            NOTIFY -> "订单通知"
            ONLINE_SERVICE -> "在线客服"
            else -> id ?: ""
        }
    }
}
