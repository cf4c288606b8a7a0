/*
 * Reads feature switches from the app component's data store, so the component must exist before
 * construction.
 */
package xy.ixbero.vvlive.android.service

import xy.ixbero.vvlive.android.prefs.PropertyStore

class TalentSwitchHelper {

    private val configStore: PropertyStore = AppComponentHolder.appc.getDataStore()

    fun reload() {
        configStore.reset()
    }

    val isAlwaysOn: Boolean
        get() = true
    val isTalentOn: Boolean
        get() = configStore.getProperty("talent_on").parseBoolean(true)

    private fun String?.parseBoolean(default: Boolean): Boolean {
        if (this != null) {
            var r: Int = -1
            try {
                r = Integer.parseInt(this)
            } catch (e: Exception) {
                // ignore
            }
            // A stored integer of 1 or more is true, while other numbers or non-numeric text are
            // false; only a missing value uses the default.
            return r >= 1
        }

        return default
    }
}
