/*
 * Each test builds activities with Robolectric and advances the main looper with idle, letting
 * delayed navigation run. It then reads the next started activity from a shadow to see where a
 * screen led. The test server's address is set once for the class before the App builds its graph.
 * The deep link tests set UserManager's state first and log out afterwards, so no user is left for
 * later tests.
 */
package xy.ixbero.vvlive.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.auth.TokenInvalidHandler
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.App
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.QcAppInfoProvider
import xy.ixbero.vvlive.android.ui.GuideActivity
import xy.ixbero.vvlive.android.ui.MineFragment
import xy.ixbero.vvlive.android.ui.SplashActivity
import xy.ixbero.vvlive.android.ui.SquareFragment
import xy.ixbero.vvlive.android.user.UserManager

/**
 * The start chain: the App from the manifest builds the graph, the launcher goes to the guide once
 * per version and then to the main screen, whose tab the "tabIndex" extra picks, and the deep link
 * reaches the router.
 */
@RunWith(RobolectricTestRunner::class)
class StartChainTest {

    /**
     * Sets the server address system property before the App of the first test is built.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = TestServer.ensureStarted()
    }

    /**
     * A getter, so each access returns the App Robolectric created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * idleFor advances the main looper's clock by this many seconds, running delayed work that
     * falls due. With 0 it runs only what is already due.
     */
    private fun idle(seconds: Long = 0) =
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun theAppInjectsItsServicesWhenItStarts() {
        // Checks that the services the App's graph injects at startup have the expected types.
        val app = app as App
        assertTrue(app.tokenComponent is QcAppInfoProvider)
        assertTrue(app.authenticator is TokenInvalidHandler)
        assertNotNull(app.mta)
        assertTrue(AppComponentHolder.appc.getApp() === app)
        // the activity injector knows MainActivity
        assertNotNull(app.activityInjector())
    }

    @Test
    fun theLauncherShowsTheGuideOncePerVersionThenTheMainScreen() {
        // idle(3) lets the splash's delayed navigation run. The first launch goes to GuideActivity
        // and the second, in the same test, to MainActivity, so the first run must leave a
        // persisted record that the guide was shown.
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(3)
        assertEquals(GuideActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        val second = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(3)
        assertEquals(MainActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }

    @Test
    fun backPressedTwiceOnTheSplashOpensTheNextScreenOnce() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Two back presses before the delay runs must still start exactly one screen: the first
        // read takes it from the queue, and the second finds none.
        repeat(2) { splash.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        idle(3)
        assertNotNull(shadowOf(splash).nextStartedActivity)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun tabIndexPicksTheTabAlsoWhenTheScreenIsReused() {
        // tabIndex 3 selects the fourth tab, whose fragment is MineFragment.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("tabIndex", 3)).setup()
        val main = controller.get()
        idle()
        assertEquals(3, main.tab.selectedTabPosition)
        assertTrue(main.supportFragmentManager.fragments.any { it is MineFragment && it.isAdded })

        // newIntent delivers to the same activity instance, as when the screen is reused, and
        // tabIndex 1 switches to SquareFragment.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("tabIndex", 1))
        idle()
        assertEquals(1, main.tab.selectedTabPosition)
        assertTrue(main.supportFragmentManager.fragments.any { it is SquareFragment && it.isAdded })

        // an intent without the extra (a notification) leaves the tab
        controller.newIntent(Intent(app, MainActivity::class.java))
        idle()
        assertEquals(1, main.tab.selectedTabPosition)
    }

    /**
     * The data parameter carries the action JSON as URL-safe Base64 of its UTF-8 bytes.
     */
    private fun deepLink(json: String) = Intent(Intent.ACTION_VIEW,
            Uri.parse("vvlive://app/p?data=" + ByteString.encodeUtf8(json).base64Url()))

    @Test
    fun theDeepLinkGoesToTheSplashWithoutAUser() {
        // Logging out first ensures there is no user, so the router sends the link to the splash.
        UserManager.instance.logout()
        val link = deepLink("""{"actiontype":22,"data":["10005"]}""")
        // the manifest routes the link to the router
        assertEquals(RouterActivity::class.java.name,
                app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)

        // The router starts its target and finishes itself at once.
        val router = Robolectric.buildActivity(RouterActivity::class.java, link).setup().get()
        assertEquals(SplashActivity::class.java.name, shadowOf(router).nextStartedActivity.component!!.className)
        assertTrue(router.isFinishing)
    }

    @Test
    fun theDeepLinkRunsItsActionForAUser() {
        // The saved user makes the router run the action. The finally block logs out again, so
        // later tests start without a user.
        UserManager.instance.saveUser(User().apply { id = "10005"; nickname = "小鹿" })
        try {
            val router = Robolectric.buildActivity(RouterActivity::class.java,
                    deepLink("""{"actiontype":22,"data":["10005"]}""")).setup().get()
            val next = shadowOf(router).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component!!.className)
            // This link's action opens MainActivity on tab 2.
            assertEquals(2, next.getIntExtra("tabIndex", -1))
        } finally {
            UserManager.instance.logout()
        }
    }
}
