/*
 * Robolectric tests that drive the real wallet and follow-list screens against the test server,
 * which is started once for the class. Each test logs in, opens the screen, and polls with
 * awaitUntil until the data loaded in the background appears. It then clicks an element and checks
 * the intent that the application's shadow recorded as the next started activity.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.order.ParticularListActivity
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil
import xy.ixbero.vvlive.android.ui.user.TestUsers.findText

/** Jobs 43 (wallet and its ledgers) and 48 (follow list -> profile), on the real screens. */
@RunWith(RobolectricTestRunner::class)
class WalletAndFollowJobsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()
    }

    /**
     * setup() runs the activity through create, start, postCreate, resume and visible, so the
     * screen has already asked for its data when it is returned.
     */
    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    @Test
    fun walletShowsTheServersBalanceAndDiamondsAndOpensTheDiamondLedger() {
        ScreensOpenTest.logIn()
        val wallet = open(WalletActivity::class.java)
        // Both panels hold a child with the id yuan, so each lookup is first narrowed to its panel
        // container; a lookup from the activity would find only the first match.
        val balance = wallet.findViewById<View>(R.id.my_balance).findViewById<TextView>(R.id.yuan)
        val diamonds = wallet.findViewById<View>(R.id.my_diamond).findViewById<TextView>(R.id.yuan)
        // Only the balance is awaited; the diamond count is asserted once the balance shows, with
        // no wait of its own.
        awaitUntil { balance.text.toString() == "1,000" }
        assertEquals("10,000", diamonds.text.toString())

        wallet.findViewById<View>(R.id.my_diamond).findViewById<View>(R.id.particular).performClick()
        // This takes the next recorded start off the shadow's queue; if nothing was started, next
        // is null and the following line throws.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ParticularListActivity::class.java.name, next.component!!.className)
        // The -1 default makes a missing extra fail the check instead of passing silently.
        assertEquals(2, next.getIntExtra("accountType", -1))
    }

    @Test
    fun followListShowsTheFollowedUserAndOpensTheProfile() {
        ScreensOpenTest.logIn()
        // blockingAwait finishes the follow before the list screen opens, so its first load
        // already contains user 10006.
        AppComponentHolder.appc.getApi().followUser("10006").blockingAwait()
        val screen = open(FollowerListActivity::class.java)
        awaitUntil { findText(screen.window.decorView, "阿杰") != null }

        val name = findText(screen.window.decorView, "阿杰")!!
        // The walk climbs from the name's TextView to the ancestor whose parent is the
        // RecyclerView, which is the row's item view, and clicks the whole row; first() throws if
        // no ancestor sits in a RecyclerView.
        generateSequence(name) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(UserInfoActivity::class.java.name, next.component!!.className)
    }
}
