/*
 * Checks what a logged-in user can do on another user's page by driving UserInfoActivity, its
 * bottom sheet and dialogs, then reading follow, block and report state back from the API or from
 * ServerState. Each test makes two users with otherAndMe, so the second one is logged in while the
 * first is the one looked at. openProfile builds the page from the intent UserInfoActivity.start
 * produces, chooseMoreOption taps an entry in the "bottomOpts" sheet and confirmDialog presses the
 * latest dialog's button1. rowOf turns any view in a list into its clickable row, for the
 * blacklist, fans and report reason lists.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.xy.ixbero.vvlive.server.ServerState
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil
import xy.ixbero.vvlive.android.ui.user.TestUsers.findText
import xy.ixbero.vvlive.android.ui.user.TestUsers.idle
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity

/** Relation jobs on another user's page: follow and unfollow, block and unblock, report. */
@RunWith(RobolectricTestRunner::class)
class RelationJobsTest {

    companion object {
        /**
         * Starts the server once for the class before any registration runs.
         */
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()
    }

    /**
     * Read on each use, so calls go out with whoever is logged in at that moment.
     */
    private val api get() = AppComponentHolder.appc.getApi()

    /** Another user (with a complete profile), then a fresh logged-in user who looks at them. */
    private fun otherAndMe(): User {
        // The order matters: the second other call logs in a new user, who becomes "me" for the
        // test.
        val other = TestUsers.other(ProfileJobsTest.uniqueName("邻"))
        TestUsers.other(ProfileJobsTest.uniqueName("我"))
        return other
    }

    /** Opens the user page the way UserInfoActivity.start hands the user over, as a caller (an activity) does. */
    private fun openProfile(user: User): FragmentActivity {
        // A plain activity stands in only as the caller, so start can run exactly as from real
        // code.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserInfoActivity.start(host, user)
        // The started intent carries the user over to the page built next.
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(UserInfoActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Walks up the parents to the view whose parent is the RecyclerView, the item row; if there is
     * none, first throws NoSuchElementException.
     */
    private fun rowOf(view: View): View = generateSequence(view) { it.parent as? View }.first { it.parent is RecyclerView }

    private fun chooseMoreOption(screen: FragmentActivity, option: String) {
        // The more menu item opens the options sheet, found by its fragment tag below.
        shadowOf(screen).clickMenuItem(R.id.more)
        idle()
        val sheet = screen.supportFragmentManager.findFragmentByTag("bottomOpts") as DialogFragment
        // Clicking the row rather than the text view, because the row holds the click listener.
        rowOf(findText(sheet.dialog.window.decorView, option)!!).performClick()
        idle()
    }

    private fun confirmDialog() {
        // Presses the button with id button1 on whichever dialog was shown last.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button1).performClick()
        idle()
    }

    /**
     * Both lists are read from the server and mapped to user ids, so the checks below are by id.
     */
    private fun followed() = api.getFollowList().blockingFirst().map { it.toUser().id }
    private fun blocked() = api.getBlacklist().blockingFirst().map { it.toUser().id }

    @Test
    fun followAndUnfollowFromTheUserPage() {
        val other = otherAndMe()
        val screen = openProfile(other)
        // A lambda so the button is looked up anew each time, because it may not exist until the
        // page has loaded.
        val follow = { screen.findViewById<Button>(R.id.follow) }
        awaitUntil { follow() != null }

        follow().performClick()
        awaitUntil { other.id in followed() }

        follow().performClick()
        idle()
        // Unfollowing asks for confirmation, unlike following.
        confirmDialog()
        awaitUntil { other.id !in followed() }
    }

    @Test
    fun blockFromTheUserPageThenUnblockInTheBlacklist() {
        val other = otherAndMe()
        // Followed first, so the check below shows that blocking removes the follow.
        api.followUser(other.id).blockingAwait()
        val screen = openProfile(other)
        chooseMoreOption(screen, "拉黑")
        confirmDialog()
        awaitUntil { other.id in blocked() }
        assertEquals("已拉黑", ShadowToast.getTextOfLatestToast())
        assertFalse("blocking ends the follow", other.id in followed())

        val list = Robolectric.buildActivity(UserBlackListActivity::class.java).setup().get()
        awaitUntil { findText(list, other.nickname) != null }
        // A long click on the blocked user's row offers the unblock, confirmed next.
        rowOf(findText(list, other.nickname)!!).performLongClick()
        idle()
        confirmDialog()
        awaitUntil { other.id !in blocked() }
        // The row is gone from the open list once the unblock is done.
        assertTrue(findText(list, other.nickname) == null)
    }

    @Test
    fun aBlockedUserCannotBeFollowedAndBlockingTwiceIsRefused() {
        val other = otherAndMe()
        // Blocked beforehand through the API, so the page's block is the second one.
        api.addToBlacklist(other.id).blockingAwait()
        val screen = openProfile(other)
        chooseMoreOption(screen, "拉黑")
        confirmDialog()
        awaitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("无法拉黑") == true }

        // Following a blocked user is refused (400702): the page offers to go and unblock, in the settings.
        val blockDialog = ShadowDialog.getLatestDialog()
        screen.findViewById<Button>(R.id.follow).performClick()
        awaitUntil { ShadowDialog.getLatestDialog() !== blockDialog }
        confirmDialog()
        // Confirming the dialog leads to the settings screen rather than following.
        assertEquals(xy.ixbero.vvlive.android.ui.SettingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertFalse(other.id in followed())
    }

    @Test
    fun reportAUserFromTheUserPageWithAReason() {
        val other = otherAndMe()
        // Read after otherAndMe, so this is the logged-in second user, the reporter.
        val me = xy.ixbero.vvlive.android.user.UserManager.instance.user!!
        val page = openProfile(other)
        chooseMoreOption(page, "举报此用户")
        // The report screen is built from the intent the page started for the menu choice.
        val screen = Robolectric.buildActivity(ReportActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        awaitUntil { screen.findViewById<RecyclerView>(R.id.reasons).childCount > 0 }
        // The type label shows the target as the word for user followed by the nickname.
        assertEquals("用户" + other.nickname, (screen.findViewById<View>(R.id.report_type) as ixbero.vvlive.android.view.LabelLayout).contentView!!.text.toString())

        val commit = screen.findViewById<View>(R.id.reports)
        commit.performClick()
        idle()
        // Submitting with no reason selected is refused before any request.
        assertEquals("请选择举报原由", ShadowToast.getTextOfLatestToast())

        val reasons = screen.findViewById<RecyclerView>(R.id.reasons)
        // The second reason row is chosen; its label is kept to check the saved reason id.
        reasons.getChildAt(1).performClick()
        idle()
        val reason = reasons.getChildAt(1).findViewById<TextView>(android.R.id.text1).text.toString()
        assertTrue(reasons.getChildAt(1).findViewById<CheckedTextView>(R.id.checkbox).isChecked)
        screen.findViewById<TextView>(R.id.other_reason).text = "骚扰"
        commit.performClick()

        awaitUntil { screen.isFinishing }
        // The newest report filed by me, since other tests may have stored reports too.
        val report = ServerState.reports().last { it["reporter"].asString == me.id }
        assertEquals("user", report["type"].asString)
        assertEquals(other.id, report["targetid"].asString)
        assertEquals("骚扰", report["reason"].asString)
        // The stored reason id must map back to the label of the tapped row.
        assertEquals(reason, api.getReportReasons().blockingFirst().first { it.id == report["reasonid"].asString }.name)
    }

    @Test
    fun aFanIsFollowedBackFromTheFansTab() {
        val fan = TestUsers.other(ProfileJobsTest.uniqueName("粉"))
        TestUsers.other(ProfileJobsTest.uniqueName("我"))
        val me = xy.ixbero.vvlive.android.user.UserManager.instance.user!!
        // Logs in as the fan with the default register password to follow me, then logs back in as
        // me.
        ScreensOpenTest.logIn(fan.phone, "123456")
        api.followUser(me.id).blockingAwait()
        ScreensOpenTest.logIn(me.phone, "123456")

        val screen = Robolectric.buildActivity(FollowerListActivity::class.java).setup().get()
        // Page index 1 is the fans tab of the pager.
        screen.findViewById<android.support.v4.view.ViewPager>(R.id.pager).currentItem = 1
        awaitUntil { findText(screen, fan.nickname) != null }
        // The follow button inside the fan's own row follows the fan back.
        rowOf(findText(screen, fan.nickname)!!).findViewById<Button>(R.id.follow).performClick()
        awaitUntil { fan.id in followed() }
    }

    @Test
    fun theOwnPageHasNoFollowButtonAndItsMenuOpensTheProfileEditor() {
        val me = TestUsers.other(ProfileJobsTest.uniqueName("我"))
        val screen = openProfile(me)
        awaitUntil { findText(screen, me.nickname) != null }
        // Passes when the button is either missing or present but not visible.
        assertTrue(screen.findViewById<Button>(R.id.follow)?.visibility != View.VISIBLE)

        shadowOf(screen).clickMenuItem(R.id.modify)
        assertEquals(PersonModifyActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Opening the editor also finishes the user page.
        assertTrue(screen.isFinishing)
    }
}
