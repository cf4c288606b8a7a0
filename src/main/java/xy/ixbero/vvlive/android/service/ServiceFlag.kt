package xy.ixbero.vvlive.android.service

import android.content.Context
import xy.ixbero.android.cache.ProcessInfo

class ServiceFlag {
    companion object {
        var flag = false

        /**
         * The context is ignored; every device is reported as supported.
         */
        fun isSupported(context: Context): Boolean = true

        /**
         * The main process is the one whose name has no ":suffix".
         */
        fun isMainProcess(context: Context): Boolean = !ProcessInfo.isSubProcess(ProcessInfo.currentProcessName)

        /**
         * The experimental flag (bot command) marks requests as dev ones.
         */
        fun isDev(): Boolean = flag
    }
}
