/*
 * Plays a Lottie animation and starts a two-second countdown, after which navigate picks the next
 * screen. navigate opens the main screen directly unless the talent switch is on. With the switch
 * on, a changed version code shows the guide once, and an unchanged one opens the main screen. A
 * key press, or a relaunch within a minute of the last exit, skips the wait.
 */
package xy.ixbero.vvlive.android.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import lib.core.app.info.AppUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.app.setStatusBarTransparent
import xy.ixbero.android.cache.SystemInfo
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.prefs.ConfPrefs as ConfigSp
import xy.ixbero.vvlive.android.prefs.FirstLaunchTask
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.TalentSwitchHelper
import xy.ixbero.vvlive.android.stat.StatTracker

/**
 * 启动页，按版本进入引导页或首页
 */
class SplashActivity : LifecycleActivity() {

    private lateinit var anim: LottieAnimationView
    private val talentSwitchHelper = TalentSwitchHelper()

    /**
     * Counts 2000 ms in 500 ms steps. Ticks are ignored, and only onFinish navigates.
     */
    private val timer = object : CountDownTimer(2000, 500) {
        override fun onTick(millisUntilFinished: Long) {
            // do nothing
        }

        override fun onFinish() {
            navigate()
        }

    }

    override fun initContent() {
        setContentView(R.layout.layout_splash)
        anim = findViewById<LottieAnimationView>(R.id.anim)
    }

    override fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // navigate finishes this activity, so isFinishing keeps a later key press from navigating
        // a second time.
        if (!isFinishing) {
            timer.cancel()
            navigate()
        }
        return super.handleKeyDown(keyCode, event)
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        AppComponentHolder.appc.getDataStore().reset()
        SystemInfo.init(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarTransparent()
        StatTracker.trackStarts()
        talentSwitchHelper.reload()

        anim.playAnimation()
        timer.start()

        // Math.abs also tolerates a clock set back. An exit 30000 ms ago gives 30000 < 60000, so
        // the countdown is cancelled and navigation happens at once without FirstLaunchTask. An
        // exit 90000 ms ago lets the timer run and runs FirstLaunchTask.
        if (Math.abs(System.currentTimeMillis() - AppComponentHolder.appc.getAppStatus().lastExitTime) < 60000) {
            timer.cancel()
            navigate()
        } else {
            FirstLaunchTask().run()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops onFinish from navigating after the activity is destroyed.
        timer.cancel()
    }

    private fun openGuide() {
        startActivity(intentFor<GuideActivity>())
        finish()
    }

    private fun openMain() {
        startActivity(intentFor<MainActivity>())
        finish()
    }

    private fun navigate() {
        // With the switch off, the version check and guide are skipped entirely, so lastVersion is
        // not updated.
        if (!talentSwitchHelper.isTalentOn) {
            openMain() // 跳过引导页，直接进入首页
            return
        }

        val prefs = ConfigSp.getInstance()
        val lastVersion = prefs.lastVersion
        val current = AppUtils.getVersionCode(this)

        // A differing version clears the image disk cache on a background thread and shows the
        // guide; the version is recorded so the guide shows once per version.
        if (lastVersion != current) {
            // 升级后的第一次启动
            prefs.lastVersion = current
            // Glide's clearDiskCache must run off the main thread, hence doAsync; the guide opens
            // without waiting for it.
            doAsync {
                Glide.get(AppComponentHolder.appc.getContext()).clearDiskCache()
            }
            openGuide()
        } else {
            openMain()
        }
    }

}
