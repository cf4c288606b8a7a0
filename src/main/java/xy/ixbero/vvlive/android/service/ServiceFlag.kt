package xy.ixbero.vvlive.android.service

import android.content.Context

class ServiceFlag {
    companion object {
        var flag = false

        /**
         * The context is ignored; every device is reported as supported.
         */
        fun isSupported(context: Context): Boolean = true
    }
}
