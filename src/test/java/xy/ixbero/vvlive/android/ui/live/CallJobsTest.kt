package xy.ixbero.vvlive.android.ui.live

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.json.JsonUtils
import com.tencent.livesdk.ILVCustomCmd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xy.ixbero.android.im.LiveRoomController
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.ConnectionManager
import xy.ixbero.vvlive.android.service.LiveCallManager
import xy.ixbero.vvlive.android.service.LiveMsgDispatcher
import xy.ixbero.vvlive.android.ui.im.ChatJobsTest.Companion.idleUntil
import xy.ixbero.vvlive.android.ui.im.ChatJobsTest.Companion.register
import xy.ixbero.vvlive.android.ui.im.ChatJobsTest.Companion.signIn
import xy.ixbero.vvlive.android.ui.user.ScreensOpenTest.Companion.logIn

/** Call jobs on LiveActivity: an incoming voice call is answered, connects, and is hung up. */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() = LiveCallManager.start()   // as MMServer starts it

    @After
    fun stop() {
        LiveCallManager.stop()
        ConnectionManager.stop()
        ConnectionManager.logout()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A command from the caller's device, as the live SDK hands it to the app's listener. */
    private fun fromCaller(caller: String, code: Int, param: String = "") {
        LiveMsgDispatcher(app).onNewCustomMsg(ILVCustomCmd().apply { cmd = code; this.param = param }, caller, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anIncomingVoiceCallIsAnsweredConnectsAndIsHungUp() {
        val caller = logIn(register(), "123456")
        val me = User().apply { id = signIn(register()) }

        // the caller dials: 2049 carries the call
        val task = LiveCallManager.LiveTask(caller, me).apply { roomId = 7001; magic = "${caller.id}_${me.id}:2048" }
        fromCaller(caller.id, 2049, JsonUtils.getGson().toJson(task))
        // LiveCallManager starts the screen from the app it was first built with: the test host makes a
        // new app per test, so after another test the start lands on that one's instrumentation
        val ringing = shadowOf(app).nextStartedActivity ?: Intent(app, LiveActivity::class.java)
        assertEquals(LiveActivity::class.java.name, ringing.component!!.className)
        val screen = Robolectric.buildActivity(LiveActivity::class.java, ringing).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val call = screen.get()
        val status = call.findViewById<TextView>(R.id.status)

        // answer; the caller tells us it heard (2053), invites us up in its room (1795) and acks our 2054
        call.findViewById<View>(R.id.accept).performClick()
        fromCaller(caller.id, 2053)
        assertEquals("对方已授受, 连线中...", status.text.toString())
        fromCaller(caller.id, 1795)
        idleUntil { LiveCallManager.isInRoom() }
        fromCaller(caller.id, 2054)
        assertEquals("正在通话", status.text.toString())
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.audio_ctrl_panel).visibility)

        // hang up: the screen closes and the room is left
        call.findViewById<View>(R.id.deny).performClick()
        assertTrue(call.isFinishing)
        screen.pause().stop().destroy()
        idleUntil { !LiveCallManager.isInRoom() }
        assertFalse(LiveRoomController.isEnterRoom())
    }
}
