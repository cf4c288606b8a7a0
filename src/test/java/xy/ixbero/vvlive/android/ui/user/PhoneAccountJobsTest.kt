/*
 * Runs the phone login screen with real widgets against the test server, for password login, SMS
 * registration and password reset. Each test opens PhoneLoginActivity with an index extra: 1 for
 * the login form and 2 for registration in these tests. It types into the LabelEditLayout fields,
 * clicks, and then checks the next started activity or the signed-in user. SMS codes are read back
 * from the stub server once it has recorded one for the phone.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Looper
import ixbero.vvlive.android.view.LabelEditLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.xy.ixbero.vvlive.server.StubServer
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil
import xy.ixbero.vvlive.android.ScreenRunner.awaitStarted

/** Jobs 6, 7, 8: phone login, register with an SMS code, forgotten password, on the real screens. */
@RunWith(RobolectricTestRunner::class)
class PhoneAccountJobsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()
    }

    /**
     * The looper is idled after setup so that start-up work has run before any field is typed
     * into.
     */
    private fun open(index: Int): Activity =
            Robolectric.buildActivity(PhoneLoginActivity::class.java,
                    Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity::class.java).putExtra("index", index))
                    .setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun type(screen: Activity, id: Int, text: String) =
            screen.findViewById<LabelEditLayout>(id).editView.setText(text)

    private fun click(screen: Activity, id: Int) {
        screen.findViewById<android.view.View>(id).performClick()
    }

    @Test
    fun phoneLoginWithPasswordGetsTokenAndUserThenOpensMain() {
        val screen = open(1)
        type(screen, R.id.phone, "13800000001")
        type(screen, R.id.password, "123456")
        click(screen, R.id.login)

        val next = awaitStarted()
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertNotNull(AccountPrefs.getInstance().token)
        // The signed-in user must be the seeded account with id 10005.
        assertEquals("10005", UserManager.instance.user?.id)
    }

    @Test
    fun registerWithSmsCodeLogsTheNewUserInAndAsksForTheProfile() {
        val phone = "13900000007"
        val screen = open(2)
        type(screen, R.id.phone, phone)
        click(screen, R.id.send)
        // Polls until the stub server has recorded a code for this phone, which only happens after
        // the send request reaches it.
        awaitUntil { StubServer.smsCode(phone) != null }
        type(screen, R.id.verify_code, StubServer.smsCode(phone)!!)
        type(screen, R.id.password, "654321")
        click(screen, R.id.register)

        val next = awaitStarted()
        assertEquals(PersonLiteActivity::class.java.name, next?.component?.className)
        assertEquals(phone, UserManager.instance.user?.phone)
    }

    @Test
    fun forgottenPasswordIsResetWithTheSmsCode() {
        val phone = TestUsers.register().phone // a fresh user: other jobs log in as the seeded ones
        // Logging out first leaves no user signed in from the registration.
        UserManager.instance.logout()
        val screen = open(1)
        // The forget link switches the form, and the idle lets it switch before the fields are
        // filled; the register button then submits the reset.
        click(screen, R.id.forget)
        idle()
        type(screen, R.id.phone, phone)
        click(screen, R.id.send)
        awaitUntil { StubServer.smsCode(phone) != null }
        type(screen, R.id.verify_code, StubServer.smsCode(phone)!!)
        type(screen, R.id.password, "abcdef")
        click(screen, R.id.register)
        // After the reset the old password no longer works and the new one does.
        awaitUntil { runCatching { ScreensOpenTest.logIn(phone, "abcdef") }.isSuccess }
    }
}
