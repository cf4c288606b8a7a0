/*
 * Tag-keyed Android logger whose messages carry the calling frame's file, line, method and thread.
 * Global switches live in the companion: configure sets the enabled flag and the tag that all
 * messages go to. While logging is enabled, getLogger hands out one cached Logger per tag; while
 * it is disabled, it returns a shared logger that drops everything. Level thresholds filter debug,
 * info and warn, but error ignores the level.
 */
package xy.ixbero.android.util

import android.util.Log
import java.util.Hashtable

open class Logger private constructor(private val prefix: String) {

    companion object {
        /**
         * When true, caller info shows the thread name instead of the numeric thread id.
         */
        private var released = false

        private var logEnabled = true

        private var tag = "[APP_NAME]"

        /**
         * A message passes when this value is at or below its method's threshold (debug 3, info 4,
         * warn 5), so the default lets all three through.
         */
        private var logLevel = 2

        private val loggers = Hashtable<String, Logger>()

        /**
         * Returned by getLogger whenever logging is disabled.
         */
        private var defaultLogger: Logger = NoOpLogger(getTag())

        @JvmStatic
        fun isLogEnabled(): Boolean {
            return logEnabled
        }

        @JvmStatic
        fun getDefault(): Logger {
            return getLogger(getTag())
        }

        fun getTag(): String {
            return tag
        }

        fun isReleased(): Boolean {
            return released
        }

        private fun getLogLevel(): Int {
            return logLevel
        }

        private fun getLoggers(): Hashtable<String, Logger> {
            return loggers
        }

        fun getDefaultLogger(): Logger {
            return defaultLogger
        }

        fun configure(logEnabled: Boolean, tag: String) {
            setLogEnabled(logEnabled)
            setTag(tag)
        }

        private fun setLogEnabled(logEnabled: Boolean) {
            this.logEnabled = logEnabled
        }

        private fun setTag(tag: String) {
            this.tag = tag
        }

        /**
         * Disabling logging empties the cache, so loggers handed out after re-enabling are new
         * instances. getDefault passes the current tag, so after configure changes the tag a new
         * logger is cached under it.
         */
        fun getLogger(tag: String): Logger {
            if (!isLogEnabled()) {
                if (!getLoggers().isEmpty()) {
                    getLoggers().clear()
                }
                return getDefaultLogger()
            }
            var logger: Logger? = getLoggers()[tag]
            if (logger == null) {
                logger = Logger(tag)
                getLoggers()[tag] = logger
            }
            return logger
        }
    }

    /**
     * Walks the current stack and takes the first frame that is not native, not in Thread and not
     * in this logger's class. Example: prefix [APP_NAME], thread id 12 and caller bar at Foo.kt:40
     * give [APP_NAME][ #12: Foo.kt:40 bar() ]. Returns null when no frame qualifies.
     */
    private fun getCallerInfo(): String? {
        val ste = Thread.currentThread().stackTrace ?: return null
        for (s in ste) {
            if (!s.isNativeMethod && s.className != Thread::class.java.name && s.className != this.javaClass.name) {
                val threadId = if (isReleased()) {
                    Thread.currentThread().name
                } else {
                    Thread.currentThread().id.toString()
                }
                return this.prefix + "[ #" + threadId + ": " + s.fileName + ":" + s.lineNumber + " " + s.methodName + "() ]"
            }
        }
        return null
    }

    open fun info(obj: Any?) {
        if (isLogEnabled() && Logger.getLogLevel() <= 4) {
            val caller = getCallerInfo()
            if (caller != null)
                Log.i(Logger.getTag(), caller + " - " + obj)
            else
                Log.i(Logger.getTag(), obj.toString())
        }
    }

    open fun error(log: String, e: Throwable?) {
        if (isLogEnabled()) {
            // Logs whatever logLevel is set to, and Log.e attaches the throwable's stack trace.
            Log.e(Logger.getTag(), "{Thread:" + Thread.currentThread().name + "}[" + this.prefix + getCallerInfo() + ":] " + log + "\n", e)
        }
    }

    open fun debug(obj: Any?) {
        var obj = obj
        if (isLogEnabled()) {
            // A null message is replaced so that the output shows it plainly.
            if (obj == null) {
                obj = "obj is null!!"
            }
            if (Logger.getLogLevel() <= 3) {
                val caller = getCallerInfo()
                if (caller != null)
                    Log.d(Logger.getTag(), caller + " - " + obj)
                else
                    Log.d(Logger.getTag(), obj.toString())
            }
        }
    }


    open fun warn(obj: Any?) {
        if (isLogEnabled() && Logger.getLogLevel() <= 5) {
            val caller = getCallerInfo()
            if (caller != null)
                Log.w(Logger.getTag(), caller + " - " + obj)
            else
                Log.w(Logger.getTag(), obj.toString())
        }
    }

    // logger that drops every message
    private class NoOpLogger(name: String) : Logger(name) {
        override fun debug(obj: Any?) {
            //do nothing
        }

        override fun error(log: String, e: Throwable?) {
            //do nothing
        }

        override fun info(obj: Any?) {
            //do nothing
        }

        override fun warn(obj: Any?) {
            //do nothing
        }
    }
}
