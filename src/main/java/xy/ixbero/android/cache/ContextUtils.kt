package xy.ixbero.android.cache

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.support.v4.content.ContextCompat

object ContextUtils {

    /**
     * State of READ_PHONE_STATE, which the carrier info needs: 0 while it is not granted, 1 once
     * it is.
     */
    fun getPermissionState(context: Context): Int {
        return if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED) 1 else 0
    }

    /**
     * Type of the active network: ConnectivityManager.TYPE_WIFI (1), TYPE_MOBILE (0), ..., or -1
     * with no network.
     */
    fun getNetworkType(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.type ?: -1
    }
}
