package xy.ixbero.android.cache

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceInfo {

    /**
     * Brand, model and Android version of this device, followed by its ANDROID_ID when one can be
     * read.
     */
    fun getDeviceInfo(context: Context): String? {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val info = "${Build.BRAND} ${Build.MODEL} Android ${Build.VERSION.RELEASE}"
        return if (androidId.isNullOrEmpty()) info else "$info $androidId"
    }
}
