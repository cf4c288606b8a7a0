/*
 * Sets up the application process. In the main process only, it configures logging, the shared
 * HTTP client factory, the TIM and iLive SDKs, dependency components, crash reporting and
 * preferences. It then registers an activity tracker whose counters back appStatus and moves
 * further start-up work onto a computation thread in initDeferredComponents. ActivityTracker
 * counts created, resumed and chat activities, reports page views to StatService and stops voice
 * playback on every pause, while AppStatusImpl exposes those counters read-only. The class also
 * hosts the Dagger activity injector and provides the JsBridge.
 */
package xy.ixbero.vvlive.android.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.multidex.MultiDexApplication
import cn.finalteam.rxgalleryfinal.ImageLoaderManager
import com.tencent.TIMLogLevel
import com.tencent.TIMManager
import com.tencent.ilivesdk.ILiveSDK
import com.tencent.ilivesdk.core.ILiveLog
import com.tencent.livesdk.ILVLiveConfig
import com.tencent.livesdk.ILVLiveManager
import com.tencent.stat.StatService
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasActivityInjector
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import org.jetbrains.anko.intentFor
import retrofit2.Retrofit
import xy.ixbero.android.base.app.JsBridge
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.cache.ProcessInfo
import xy.ixbero.android.cache.SystemInfo
import xy.ixbero.android.config.store.ConfigDefaults
import xy.ixbero.android.config.store.ConfigStore
import xy.ixbero.android.download.HttpClientFactory
import xy.ixbero.android.push.PushAccountManager
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.ViewTag
import xy.ixbero.vvlive.android.auth.HeaderInterceptor
import xy.ixbero.vvlive.android.auth.HeaderInterceptor.HeaderProvider
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.media.VoicePlayer
import xy.ixbero.vvlive.android.prefs.PrefsInitializer
import xy.ixbero.vvlive.android.ui.ImageLoaderAdapter
import xy.ixbero.vvlive.android.ui.im.ChatActivity

class App : MultiDexApplication(), HasActivityInjector, JsBridge.BridgeProvider {


    override fun attachBaseContext(base: Context) {


        super.attachBaseContext(base)
    }

    @Inject lateinit var dispatchingActivityInjector: DispatchingAndroidInjector<Activity>
    /**
     * Read when the bridge is first created and whenever HttpClientFactory calls configure, so it
     * has to be injected before either happens.
     */
    @Inject lateinit var tokenComponent: HeaderProvider
    @Inject lateinit var authenticator: Authenticator

    @Inject lateinit var mta: StatReporter
    /**
     * Assigned only in the main-process branch of onCreate; reading it in any other process throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appStatus: StatusProvider
        private set


    /**
     * Impl for JsBridge
     */
    private val webImpl by lazy {
        // Built on the first getBridge call and reused afterwards.
        AppJsBridge(tokenComponent)
    }


    override fun onCreate() {
        super.onCreate()


        // Everything in this block runs only in the main process; other processes of the app skip
        // all of it.
        if (ServiceFlag.isMainProcess(this)) {

            Logger.configure(false, "VVliveD")
            SystemInfo.init(this)
            HttpClientFactory.init(this)
            HttpClientFactory.enabled = false
            // Every OkHttp builder the factory passes to configure gets the header interceptor and
            // the injected authenticator; onRequest leaves Retrofit builders unchanged.
            HttpClientFactory.setConfigurator(object : HttpClientFactory.Configurator {
                override fun configure(builder: OkHttpClient.Builder) {
                    builder.addInterceptor(HeaderInterceptor(tokenComponent))
                    builder.authenticator(authenticator)
                }

                override fun onRequest(clazz: Class<*>?, builder: Retrofit.Builder?) {
                }
            })
            val timManager = TIMManager.getInstance()
            timManager.setLogLevel(TIMLogLevel.WARN)


            ILiveSDK.getInstance().initSdk(this, 1400033545, 13534)
            ILiveLog.setLogLevel(ILiveLog.TILVBLogLevel.OFF)
            val config = ILVLiveConfig()
            config.setLiveMsgListener(LiveMsgDispatcher(this))
            ILVLiveManager.getInstance().init(config)

            // mta is a lateinit field read on the next line, so it must be set by this point;
            // reading it any earlier would throw.
            AppComponentHolder.initializer.init(this)
            mta.initCrashReporting()
            PrefsInitializer.init(this)

            // Activities are counted only from this registration on, and appStatus is wired to the
            // same tracker instance.
            val activityTracker = ActivityTracker()
            appStatus = AppStatusImpl(activityTracker)
            registerActivityLifecycleCallbacks(activityTracker)

            // An already-completed Completable is used only to hop onto the computation scheduler,
            // so initDeferredComponents runs there instead of blocking onCreate.
            Completable.complete()
                    .subscribeOn(Schedulers.computation())
                    .subscribeBy(onComplete = {
                        initDeferredComponents()
                    })
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Runs in every process, not only the main one, to refresh the cached system information
        // after a configuration change.
        SystemInfo.init(this)
    }

    //statics are load when this called
    private fun initDeferredComponents() {

        PushAccountManager.init(this)
        CacheDirs.init(this)
        LiveEventBridge.setAppContext(this)
        LiveEventBridge.start()
        ImageLoaderManager.getInstance().setFactory(ImageLoaderAdapter())
        // Naming these objects as bare statements loads their classes and runs their initializers
        // on this computation thread.
        ConfigStore
        ConfigDefaults
        // MMServer is started only when the current process is not a sub-process.
        if (!ProcessInfo.isSubProcess(ProcessInfo.currentProcessName)) {
            startService(intentFor<MMServer>())
        }
    }

    override fun getBridge(): JsBridge {
        return webImpl
    }

    override fun activityInjector(): AndroidInjector<Activity> {
        return dispatchingActivityInjector
    }


    /**
     * Counters are changed by lifecycle callbacks and read through AppStatusImpl.
     * createdActivities moves in create/destroy pairs and chatActivityCount in resume/pause pairs,
     * so each returns to zero once matching activities go away.
     */
    private class ActivityTracker : Application.ActivityLifecycleCallbacks {
        var createdActivities = 0
            private set
        private var resumedActivities = 0
        var chatActivityCount = 0
            private set
        var lastDestroy: Long = 0
            private set


        override fun onActivityPaused(activity: Activity?) {
            // Every pause also stops VoicePlayer, so its playback does not continue past an
            // activity pause.
            resumedActivities--
            if (activity is ChatActivity) {
                chatActivityCount--
            }
            trackPagePause(activity)

            VoicePlayer.instance.stop()
        }

        override fun onActivityResumed(activity: Activity?) {
            resumedActivities++
            if (activity is ChatActivity) {
                chatActivityCount++
            }

            trackPageResume(activity)
        }

        override fun onActivityStarted(activity: Activity?) {}

        override fun onActivityDestroyed(activity: Activity?) {
            createdActivities--
            if (activity is ViewTag) {
                // Only ViewTag activities update lastDestroy; other destroys leave the previous
                // time in place.
                lastDestroy = System.currentTimeMillis()
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

        override fun onActivityStopped(activity: Activity?) {}

        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
            createdActivities++
        }

        /**
         * A LifecycleActivity with a non-empty page title is tracked as a named page; anything
         * else, including a null activity, falls back to StatService.onResume. trackPagePause
         * follows the same test, so begin and end calls pair up for the same page.
         */
        fun trackPageResume(activity: Activity?) {
            if (activity is LifecycleActivity) {
                val title = activity.getPageTitle()
                if (!title.isNullOrEmpty()) {
                    StatService.trackBeginPage(activity, title)
                    return
                }
            }
            StatService.onResume(activity)
        }

        fun trackPagePause(activity: Activity?) {
            if (activity is LifecycleActivity) {
                val title = activity.getPageTitle()
                if (!title.isNullOrEmpty()) {
                    StatService.trackEndPage(activity, title)
                    return
                }
            }
            StatService.onPause(activity)
        }
    }


    /**
     * hasActivities is true while any activity exists. isChatResumed is true while a ChatActivity
     * is resumed. lastExitTime is the last ViewTag destroy time in milliseconds, or 0.
     */
    private class AppStatusImpl(private val life: ActivityTracker) : StatusProvider {
        override val hasActivities: Boolean
            get() = life.createdActivities > 0

        override val isChatResumed: Boolean
            get() = life.chatActivityCount > 0

        override val lastExitTime: Long
            get() = life.lastDestroy

    }
}
