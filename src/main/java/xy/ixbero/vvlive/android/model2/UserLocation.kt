/*
 * Wraps a User and lazily builds display strings for its distance and last active time, caching
 * each one on first call. formatDistance sets the unit field as a side effect, so getDistanceText
 * must call it before reading unit.
 */
package xy.ixbero.vvlive.android.model2

import xy.ixbero.vvlive.android.ui.im.TimeFormatter

open class UserLocation(val user: User) {
    private var distanceText: String? = null
    private var timeText: String? = null
    /**
     * Written by formatDistance; stays empty until that runs.
     */
    private var unit: String          = ""

    open fun getDistanceText(): String? {
        if (distanceText == null) {
            // Zero or negative distance is shown as the nearby label.
            if (user.distance <= 0) {
                distanceText = "附近"
            }
            else {
                val distance = formatDistance(user.distance)
                // Strings of three or more characters put the unit on its own line, e.g. 1500
                // gives "1.5\nkm" and 120 gives "120\nm", while 50 gives "50m".
                distanceText = if (distance.length >= 3) {
                    "$distance\n$unit"
                }
                else {
                    distance + unit
                }
            }
        }
        return distanceText
    }

    open fun getTimeText(): String? {
        if (timeText == null) {
            if (user.lastActiveTime <= 0) { // No valid last active time.
                timeText = ""
            }
            else {
                timeText = TimeFormatter.formatElapsed(user.lastActiveTime)
            }
        }
        return timeText
    }

    fun formatDistance(distance: Int): String {
        // The switch to km happens at 900, so 900 shows as "0.9" with unit km.
        return if (distance < 900) {
            unit = "m"
            distance.toString()
        }
        else {
            unit = "km"
            String.format("%.1f", distance / 1000f)
        }
    }
}
