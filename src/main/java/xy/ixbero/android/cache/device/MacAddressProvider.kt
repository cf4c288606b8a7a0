/*
 * Reads the Wi-Fi MAC address once, strips its colons and keeps the result in a process-wide
 * field.
 */
package xy.ixbero.android.cache.device

import android.content.Context
import android.net.wifi.WifiManager

object MacAddressProvider {
    private var cachedMacAddress: String? = null

    fun getMacAddress(context: Context): String? {
        // Only a non-null address is stored; a missing service, connection info or address leaves
        // the field null, so the next call tries again.
        if (cachedMacAddress == null) {
            try {
                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                if (wifiManager != null) {
                    val wifiInfo = wifiManager.connectionInfo
                    if (wifiInfo != null) {
                        val macAddress = wifiInfo.macAddress
                        if (macAddress != null) {
                            // For example aa:bb:cc:00:11:22 becomes aabbcc001122.
                            cachedMacAddress = Regex(":").replace(macAddress, "")
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return cachedMacAddress
    }
}
