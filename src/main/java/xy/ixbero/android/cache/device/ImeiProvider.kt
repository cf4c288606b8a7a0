/*
 * Looks up the telephony device id once and keeps it in a process-wide field.
 */
package xy.ixbero.android.cache.device

import android.content.Context
import android.telephony.TelephonyManager

object ImeiProvider {
    private var cachedImei: String? = null

    fun getImei(context: Context): String? {
        // A null result is not remembered, so a failed lookup is retried on each call.
        if (cachedImei == null) {
            try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                cachedImei = telephonyManager?.deviceId
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return cachedImei
    }
}
