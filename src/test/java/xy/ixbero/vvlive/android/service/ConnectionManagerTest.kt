/*
 * Checks that ConnectionManager keeps the IM login in step with the saved token. Started with no
 * token, the IM stays logged out. After a real login call saves the token and a FlagHolder is
 * posted on RxBus, both the IM session and UserManager end up on user 10005. The @After step stops
 * the manager, logs it out and drains the main looper, so the next test starts with no IM session.
 */
package xy.ixbero.vvlive.android.service

import android.os.Looper
import com.tencent.TIMManager
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model.FlagHolder
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil

/** Keeping the IM login: nothing without a token; a saved token (announced by FlagHolder) logs the user in. */
@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {

    /**
     * JUnit builds a new instance for each test, so the test server's start is requested before
     * every test. Each test's API calls need it running.
     */
    init {
        TestServer.ensureStarted()
    }

    @After
    fun stop() {
        ConnectionManager.stop()
        ConnectionManager.logout()
        // Idling runs the main-thread callbacks that stop and logout posted, so none of them
        // carries into the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTokenLogsTheUserIntoTheImWhenItIsAnnounced() {
        AccountPrefs.getInstance().token = null
        ConnectionManager.start()
        // Idling here lets any login that start might post run first, so the null check below
        // shows that no token gives no IM login.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(TIMManager.getInstance().loginUser)

        // 小鹿 signs in; the token is saved and announced as the app's ApiRequest does
        val api = AppComponentHolder.appc.getApi()
        // The password is sent as the hex MD5 of its UTF-8 bytes, and the token comes back in a
        // response header.
        val login = api.login("13800000001", ByteString.encodeUtf8("123456").md5().hex()).blockingFirst()
        AccountPrefs.getInstance().token = login.headers().get("token")
        // Saving the token is not enough: the post on the shared bus is what the test uses to make
        // ConnectionManager act on it.
        RxBus.instance.post(FlagHolder())

        // The IM session and the cached user are set asynchronously, so each one is polled until
        // it shows the account's id.
        awaitUntil { TIMManager.getInstance().loginUser == "10005" }
        awaitUntil { UserManager.instance.user?.id == "10005" }
        assertEquals("10005", UserManager.instance.user?.id)
    }
}
