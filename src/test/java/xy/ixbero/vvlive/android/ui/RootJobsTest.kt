/*
 * Drives the top-level screens under Robolectric against the test server, usually after logIn. A
 * screen is built with buildActivity(...).setup(), then driven by clicks, edits and looper idling.
 * Outcomes are read from three places: the activity queued in the shadow application, ObjectCache,
 * and the prefs and managers. Two helpers find views by type and click list rows, scrolling to the
 * end first so rows far down are bound. The forced-offline test starts its own IM session through
 * MMServer and stops ConnectionManager itself, because the class has no @After.
 */
package xy.ixbero.vvlive.android.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.tencent.TIMManager
import com.tencent.ilivesdk.core.ILiveLoginManager
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ScreenRunner
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.prefs.ConfPrefs
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.ConnectionManager
import xy.ixbero.vvlive.android.service.MMServer
import xy.ixbero.vvlive.android.ui.user.LoginActivity
import xy.ixbero.vvlive.android.ui.user.ProfileJobsTest
import xy.ixbero.vvlive.android.ui.user.ScreensOpenTest.Companion.logIn
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.ui.user.TestUsers
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil
import xy.ixbero.vvlive.android.ui.user.TestUsers.findText

/** Jobs of the top screens: search, a deep link, nearby people, the settings' update check, About and log-out, a forced offline. */
@RunWith(RobolectricTestRunner::class)
class RootJobsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()
    }

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Depth-first search that returns the first view of the type, the root included. It returns
     * null when the tree holds none.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    /** Scrolls the screen's list to its end and clicks the row that shows this text. */
    private fun clickRow(screen: Activity, text: String) {
        val list = find(screen.window.decorView, RecyclerView::class.java)!!
        awaitUntil {
            // Scrolling to the last item on every poll lets rows for later items be created and
            // bound while the list fills in. Without it, a row beyond the first screen would never
            // show its text.
            list.adapter?.let { list.scrollToPosition(it.itemCount - 1) }
            findText(list, text) != null
        }
        // Walks up from the matching text to the list's direct child, which is the row and takes
        // the click.
        generateSequence(findText(list, text)) { it.parent as? View }.first { it.parent === list }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun searchFindsAUserByNameAndOpensTheProfile() {
        logIn()
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are in place.
        val search = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java)).setup().get()
        val input = search.findViewById<EditText>(R.id.search_input)
        input.setText("阿杰")
        // The search action is delivered as the keyboard would send it. The search is not started
        // by the text change alone.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)

        clickRow(search, "阿杰")
        // nextStartedActivity removes the intent it returns from the shadow's queue, so each check
        // reads the next launch.
        assertEquals(UserInfoActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The profile screen gets its user from ObjectCache under "user", so the cached object
        // shows which row was opened.
        assertEquals("10006", (ObjectCache.getInstance().get("user") as User).id)
    }

    @Test
    fun aDeepLinkOpensItsTargetScreen() {
        logIn()
        // The JSON payload is base64url-encoded into the link's data parameter. The assertions
        // show that it opens the profile of user 10006.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("vvlive://app/p?data="
                + ByteString.encodeUtf8("""{"actiontype":4,"data":["10006"]}""").base64Url()))
        // The link is resolved to the activity the manifest registers for it. Setting that
        // component makes ScreenRunner launch that activity.
        link.component = app.packageManager.resolveActivity(link, 0)!!.let { android.content.ComponentName(it.activityInfo.packageName, it.activityInfo.name) }

        // follow() runs the linked screen and returns the screen it ends on, logging to standard
        // output.
        val profile = ScreenRunner(System.out).follow(link)
        assertEquals(UserInfoActivity::class.java, profile.javaClass)
        awaitUntil { findText(profile.window.decorView, "阿杰") != null }
    }

    @Test
    fun theWebPagesLinkIsCopiedFromTheShareSheet() {
        val url = "http://cdn.example/static/eula.html"
        val page = Robolectric.buildActivity(WebInAppActivity::class.java, Intent(app, WebInAppActivity::class.java)
                .putExtra(WebInAppActivity.getUrlKey(), url).putExtra(WebInAppActivity.getTitleKey(), "用户协议")).setup().get()
        page.findViewById<View>(R.id.shareButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The share button shows the sheet as a dialog, and the newest dialog is that sheet.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // each item's icon takes the click; its caption sits beside it
        (findText(sheet, "复制链接")!!.parent as ViewGroup).findViewById<View>(R.id.image).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copying the link puts the page's URL as the clipboard's first item.
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun theUpdateCheckWaitsForItsEndAndNotesTheTime() {
        logIn()
        // Reset to 0 so the later check (greater than 0) proves the check wrote a new time.
        ConfPrefs.getInstance().setLastChkUp(0)
        val settings = Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup().get()
        clickRow(settings, settings.getString(R.string.pref_version))
        // the check has no address here (README), so it ends in an error: the waiting dialog goes
        val waiting = ShadowDialog.getLatestDialog()!!
        // The dialog captured before the wait is the waiting one, so its dismissal marks the end
        // of the check.
        awaitUntil { !waiting.isShowing }
        assertTrue(ConfPrefs.getInstance().lastChkUp > 0)
    }

    @Test
    fun loggingOutForgetsTheUserAndOpensTheLogin() {
        logIn()
        val settings = Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup().get()
        clickRow(settings, settings.getString(R.string.pref_login_out))

        // Logging out must clear both the cached user and the saved token before the login screen
        // is queued.
        assertNull(UserManager.instance.user)
        assertNull(AccountPrefs.getInstance().token)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aboutOpensFromTheSettings() {
        logIn()
        val settings = Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup().get()
        clickRow(settings, settings.getString(R.string.pref_about))
        assertEquals(AboutActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun beingForcedOfflineClosesTheMainScreenAndOpensTheLogin() {
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.buildService(MMServer::class.java).create() // logs into the IM and registers its status listener
        awaitUntil { TIMManager.getInstance().loginUser == "10005" }
        // forceOffline triggers the status listener that MMServer registered. The assertions show
        // it clears the user, ends the IM session, finishes the main screen and opens the login
        // screen.
        ILiveLoginManager.getInstance().forceOffline()
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(UserManager.instance.user)
        assertNull(TIMManager.getInstance().loginUser)
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // This test started the IM session through the service, and the class has no @After, so
        // the manager is stopped here.
        ConnectionManager.stop()
    }

    @Test
    fun nearbyListsThePeopleAroundTheIpLocationByGenderAndOpensAProfile() {
        // a man last seen at the centre of the area the stand-in's IP location names
        val him = TestUsers.other(ProfileJobsTest.uniqueName("邻"))
        // The neighbour query runs with these coordinates before logIn switches the app to the
        // test user.
        AppComponentHolder.appc.getApi().getNeighborUsers(null, "39.93888382", "116.3974589", -1).blockingFirst()
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The second tab holds the square with its nearby page. Idling lets the tab switch take
        // effect before the click below.
        main.tab.getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        (findText(main.window.decorView, "附近")!!.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val square = main.supportFragmentManager.fragments.first { it is SquareFragment }
        // The list is reached through the fragments, because the nearby page sits inside the
        // square fragment.
        val list = (square.childFragmentManager.fragments.first { it is NearbyFragment } as NearbyFragment).list
        awaitUntil { findText(list, him.nickname) != null }

        // The gender filter in the menu hides a man from the list. Choosing the other gender
        // brings him back, which shows the list reloads on each choice.
        shadowOf(main).clickMenuItem(R.id.girl)
        awaitUntil { findText(list, him.nickname) == null }
        shadowOf(main).clickMenuItem(R.id.boy)
        awaitUntil { findText(list, him.nickname) != null }
        // Walks up from his name to the row and clicks it, as clickRow does, without the
        // scrolling.
        generateSequence(findText(list, him.nickname)) { it.parent as? View }.first { it.parent === list }.performClick()
        assertEquals(UserInfoActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(him.id, (ObjectCache.getInstance().get("user") as User).id)
    }
}
