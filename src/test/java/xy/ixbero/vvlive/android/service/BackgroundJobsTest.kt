/*
 * Push tests build the XG SDK's message objects by reflection and hand them to CustomPushReceiver.
 * They then read the next started activity and the User left in ObjectCache under "user". Service
 * tests create MMServer, post room events on RxBus, and read the service starts and stops the
 * shadow application records. The update test points AppSettings at a path the server does not
 * serve. awaitUntil and idle come from TestUsers.
 */
package xy.ixbero.vvlive.android.service

import android.app.Application
import android.content.Intent
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushTextMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import xy.ixbero.android.push.CustomPushReceiver
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.ServerConfig
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.model.RoomNoticeHolder
import xy.ixbero.vvlive.android.model.RoomRankHolder
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil
import xy.ixbero.vvlive.android.ui.user.TestUsers.idle
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity

/** Background jobs: a push handed to the app opens what its action names; MMServer keeps the room notification; the update check ends. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {

    /**
     * Sets the test server's address before the App of these tests is built.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()
    }

    /**
     * A getter, so each test reads its own current Application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** What the XG SDK hands to the receiver (its fields have no setters: the SDK fills them). */
    private fun <T : Any> sdkObject(type: Class<T>, vararg fields: Pair<String, Any>): T =
            type.getDeclaredConstructor().newInstance().also { o ->
                fields.forEach { (name, value) -> type.getDeclaredField(name).apply { isAccessible = true }.set(o, value) }
            }

    /** The user page the app opened (at most 2 s), or null. */
    private fun openedUserId(): String? {
        // peekNextStartedActivity waits without taking the intent, and nextStartedActivity then
        // takes it. runCatching with getOrNull turns a wait that fails into null.
        val started = runCatching { awaitUntil { shadowOf(app).peekNextStartedActivity() != null } }
                .map { shadowOf(app).nextStartedActivity }.getOrNull() ?: return null
        assertEquals(UserInfoActivity::class.java.name, started.component!!.className)
        // The opened page's user is read from ObjectCache under "user", and the cast fails if
        // something else is stored there.
        return (ObjectCache.getInstance().get("user") as User).id
    }

    @Test
    fun aPushedMessageWithAnActionOpensItsScreen() {
        // The action with actiontype 4 and data 10006 must open UserInfoActivity for user 10006.
        CustomPushReceiver().onTextMessage(app, sdkObject(XGPushTextMessage::class.java,
                "customContent" to """{"action":{"actiontype":4,"data":["10006"]}}"""))
        assertEquals("10006", openedUserId())
    }

    @Test
    fun aClickedNotificationOpensItsActionAndADeletedOneNothing() {
        val content = """{"action":{"actiontype":4,"data":["10005"]}}"""
        // actionType 0 with this content opens the user page. Below, actionType 2 with the same
        // content must open nothing.
        CustomPushReceiver().onNotifactionClickedResult(app, sdkObject(XGPushClickedResult::class.java,
                "actionType" to 0L, "customContent" to content))
        assertEquals("10005", openedUserId())
        // Drains any further started activities, so the final null check sees only what the later
        // calls start.
        while (shadowOf(app).nextStartedActivity != null) Unit

        CustomPushReceiver().onNotifactionClickedResult(app, sdkObject(XGPushClickedResult::class.java,
                "actionType" to 2L, "customContent" to content))
        // A message without an action, and one with no custom content at all, must open nothing
        // either.
        CustomPushReceiver().onTextMessage(app, sdkObject(XGPushTextMessage::class.java,
                "customContent" to """{"content":{}}"""))
        CustomPushReceiver().onTextMessage(app, sdkObject(XGPushTextMessage::class.java))
        assertNull(openedUserId())
    }

    @Test
    fun theAppStartsMMServer() {
        // Passes once the App's own start of MMServer is in the started-services queue. peek
        // leaves it there.
        awaitUntil { shadowOf(app).peekNextStartedService()?.component?.className == MMServer::class.java.name }
    }

    @Test
    fun joiningARoomPutsTheRoomServiceInTheForegroundAndLeavingStopsIt() {
        // MMServer is created directly, so its reaction to the RxBus events posted below runs in
        // this test.
        Robolectric.buildService(MMServer::class.java).create()
        val room = Room().apply { name = "夜聊" }
        RxBus.instance.post(RoomNoticeHolder(room))
        // the App's own start of MMServer (from a worker thread) may come in between
        var found: Intent? = null
        // Each pass drains started services until one is KeepCommunicateService, discarding others
        // such as the App's MMServer start. awaitUntil repeats this until it is found.
        awaitUntil {
            found = generateSequence { shadowOf(app).nextStartedService }
                    .firstOrNull { it.component?.className == KeepCommunicateService::class.java.name }
            found != null
        }
        val start = found!!
        // The start must carry the FORE_ROOM action.
        assertEquals("xy.ixbero.android.FORE_ROOM", start.action)

        // (its notification waits on a blocking avatar load, which, in the whole suite, earlier tests' state can hold)
        Robolectric.buildService(KeepCommunicateService::class.java, start).create().startCommand(0, 1)

        // A RoomRankHolder for the same room must stop KeepCommunicateService once the main looper
        // has run.
        RxBus.instance.post(RoomRankHolder(room))
        idle()
        assertEquals(KeepCommunicateService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun anUpdateCheckThatTheServerRefusesEndsInAnError() {
        // test code only: points the check at a path the server doesn't serve (HTTP 404)
        AppSettings.CHECK_URL = System.getProperty(ServerConfig.PROPERTY) + "api/v1/app/none"
        // The names of the query parameters used for the app and its version.
        AppSettings.PARAM_APP = "app"
        AppSettings.PARAM_VERSION = "version"
        // awaitDone bounds the wait to 10 s. The refused check must end with exactly one error, an
        // UpdateException carrying code 101.
        val check = UpdateManager.startCheck().test().awaitDone(10, TimeUnit.SECONDS)
        assertEquals(101, (check.errors().single() as UpdateManager.UpdateException).code)
    }
}
