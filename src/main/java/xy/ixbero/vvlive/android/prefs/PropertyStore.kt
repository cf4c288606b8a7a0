/*
 * Contract for string and boolean lookups by key, plus reset.
 */
package xy.ixbero.vvlive.android.prefs

interface PropertyStore {
    fun getProperty(key: String): String?

    fun getBoolean(key: String?, defaultValue: Boolean): Boolean

    fun reset()
}
