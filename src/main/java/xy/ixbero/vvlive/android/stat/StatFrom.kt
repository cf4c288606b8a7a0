/*
 * Keeps a "from" source string in the shared ObjectCache under key stFrom. The getter returns null
 * for a missing or non-String value, and getFromOrDefault also replaces an empty one.
 */
package xy.ixbero.vvlive.android.stat

import xy.ixbero.android.util.ObjectCache

object StatFrom {
    fun setFrom(from: String) {
        ObjectCache.getInstance().put("stFrom", from)
    }

    val from: String?
        get() {
            val from = ObjectCache.getInstance().get("stFrom")
            return if (from !is String) {
                null
            } else from
        }

    fun getFromOrDefault(defValue: String): String {
        val from = from
        return if (from == null || from.isEmpty()) defValue else from
    }
}
