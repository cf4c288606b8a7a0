/*
 * Reads a process's name from /proc/<pid>/cmdline and treats names containing a colon as
 * sub-processes.
 */
package xy.ixbero.android.cache

import android.os.Process
import okio.Okio
import java.io.File

object ProcessInfo {
    val currentProcessName: String
        get() = getProcessName(Process.myPid())

    fun isSubProcess(procName: String): Boolean {
        return procName.indexOf(':') != -1
    }

    fun getProcessName(pid: Int): String {
        var processName: String? = null
        try {
            val cmdlineFile = File("/proc/$pid/cmdline")
            Okio.source(cmdlineFile).use { source ->
                Okio.buffer(source).use { bufferedSource ->
                    processName = bufferedSource.readUtf8()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // cmdline is padded with NUL characters, and trimming every char up to space strips them;
        // a failed read gives an empty string.
        return processName?.trim { it <= ' ' } ?: ""
    }
}
