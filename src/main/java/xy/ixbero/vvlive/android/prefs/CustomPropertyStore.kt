/*
 * Implements PropertyStore on top of the stat library's custom properties, looking a key up first
 * under the current user's id prefix and then unprefixed, so per-user values win over shared ones.
 */
package xy.ixbero.vvlive.android.prefs

import com.tencent.stat.StatConfig
import xy.ixbero.vvlive.android.user.UserManager

class CustomPropertyStore : PropertyStore {

    private fun getCustomProperty(key: String): String? {
        return try {
            StatConfig.getCustomProperty(key, null)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * With user id "42" and key "theme" this returns "42_theme"; with no user or an empty id, the
     * key is returned unchanged.
     */
    fun prefixKey(key: String): String {
        val userId = UserManager.instance.user?.id
        var prefix = key
        if (!userId.isNullOrEmpty()) {
            prefix = "${userId}_$key"
        }
        return prefix
    }

    override fun getProperty(key: String): String? {
        return getCustomProperty(prefixKey(key)) ?: getCustomProperty(key)
    }

    override fun getBoolean(key: String?, defaultValue: Boolean): Boolean {
        var rv = defaultValue
        if (key != null) {
            val i: Int = try {
                java.lang.Integer.parseInt(key)
            } catch (e: Exception) {
                -1
            }

            rv = i >= 1
        }
        return rv
    }

    override fun reset() {

    }
}
