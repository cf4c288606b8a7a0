/*
 * Sets up MTA statistics and crash reporting for the application. The constructor binds
 * StatService to the application context. initMta starts the service at most once per instance,
 * and initCrashReporting turns on crash reporting and installs a global RxJava error handler that
 * sends errors to MTA.
 */
package xy.ixbero.vvlive.android.service

import android.content.Context
import com.tencent.stat.MtaSDkException
import com.tencent.stat.StatConfig
import com.tencent.stat.StatCrashReporter
import com.tencent.stat.StatService
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.stat.StatTracker

class StatReporter(context: Context) {

    /**
     * Only the application context is kept, so no Activity is held by this object.
     */
    private val appContext: Context = context.applicationContext

    private var initialized = false

    init {
        StatService.setContext(appContext)
    }

    fun initMta() {
        // The outer check skips the lock after setup; the inner check inside the lock ensures only
        // one caller starts the service.
        if (!initialized) {
            synchronized(this) {
                if (!initialized) {
                    // Set before the start attempt, so a start that throws is logged once and not
                    // retried.
                    initialized = true
                    StatConfig.setDebugEnable(false)
                    try {
                        StatService.startStatService(appContext, null, "3.3.1")
                        if (Logger.isLogEnabled()) Logger.getDefault().debug("MTA初始化成功")
                    } catch (e: MtaSDkException) {
                        if (Logger.isLogEnabled()) Logger.getDefault().error("MTA初始化失败", e)
                    }
                }
            }
        }
    }

    /**
     * Each call replaces RxJavaPlugins' single global handler with a new one.
     */
    fun initCrashReporting() {
        StatTracker.init(appContext)
        StatCrashReporter.getStatCrashReporter(appContext).apply {
            setEnableInstantReporting(true)
            setJavaCrashHandlerStatus(true)
        }
        // report errors that Rx could not deliver instead of crashing
        RxJavaPlugins.setErrorHandler { e ->
            if (e is UndeliverableException) {
                // Undeliverable errors are wrapped with an "active report" prefix,
                // NoCrashCaughtException is sent unchanged, and every other error is wrapped with
                // a fixed message.
                StatService.reportException(
                    appContext,
                    NoCrashCaughtException("active report: ${e.message}", e)
                )
            } else if (e is NoCrashCaughtException) {
                StatService.reportException(appContext, e)
            } else {
                StatService.reportException(
                    appContext,
                    NoCrashCaughtException("mimi report", e)
                )
            }
        }
    }
}
