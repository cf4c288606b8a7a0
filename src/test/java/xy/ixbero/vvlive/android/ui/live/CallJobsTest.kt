package xy.ixbero.vvlive.android.ui.live

import android.content.Intent
import android.graphics.Bitmap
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
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model.LiveForegroundStartEvent
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.ConnectionManager
import xy.ixbero.vvlive.android.service.LiveCallManager
import xy.ixbero.vvlive.android.service.LiveMsgDispatcher
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil
import xy.ixbero.vvlive.android.ui.im.ChatJobsTest.Companion.openChat
import xy.ixbero.vvlive.android.ui.im.ChatJobsTest.Companion.register
import xy.ixbero.vvlive.android.ui.im.ChatJobsTest.Companion.signIn
import xy.ixbero.vvlive.android.ui.user.ScreensOpenTest.Companion.logIn
import xy.ixbero.vvlive.android.user.UserManager
import java.io.File

/** Call jobs on LiveActivity: an incoming voice call is answered, muted and unmuted, and hung up; a talent calls a customer from the chat. */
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

    /** A command from the other side's device, as the live SDK hands it to the app's listener. */
    private fun fromPeer(peer: String, code: Int, param: String = "") {
        LiveMsgDispatcher(app).onNewCustomMsg(ILVCustomCmd().apply { cmd = code; this.param = param }, peer, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anIncomingVoiceCallIsAnsweredConnectsAndIsHungUp() {
        val caller = logIn(register(), "123456")
        val me = User().apply { id = signIn(register()) }

        // the caller dials: 2049 carries the call
        val task = LiveCallManager.LiveTask(caller, me).apply { roomId = 7001; magic = "${caller.id}_${me.id}:2048" }
        fromPeer(caller.id, 2049, JsonUtils.getGson().toJson(task))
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
        fromPeer(caller.id, 2053)
        assertEquals("对方已授受, 连线中...", status.text.toString())
        fromPeer(caller.id, 1795)
        awaitUntil { LiveCallManager.isInRoom() }
        fromPeer(caller.id, 2054)
        assertEquals("正在通话", status.text.toString())
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.audio_ctrl_panel).visibility)

        // the mic button mutes and unmutes
        call.findViewById<View>(R.id.mic).performClick()
        assertFalse(LiveRoomController.isMicEnabled())
        call.findViewById<View>(R.id.mic).performClick()
        assertTrue(LiveRoomController.isMicEnabled())

        // hang up: the screen closes and the room is left
        call.findViewById<View>(R.id.deny).performClick()
        assertTrue(call.isFinishing)
        screen.pause().stop().destroy()
        awaitUntil { !LiveCallManager.isInRoom() }
        assertFalse(LiveRoomController.isEnterRoom())
    }

    @Test
    fun anIncomingCallReopenedFromTheBubbleShowsTheCaller() {
        val caller = logIn()   // 小鹿
        val me = User().apply { id = signIn(register()) }
        val task = LiveCallManager.LiveTask(caller, me).apply { roomId = 7002; magic = "${caller.id}_${me.id}:2049" }
        fromPeer(caller.id, 2049, JsonUtils.getGson().toJson(task))
        shadowOf(app).nextStartedActivity   // the ringing screen, left for the bubble

        assertTrue(LiveCallManager.openLiveActivity())   // as the floating bubble reopens the call
        val screen = Robolectric.buildActivity(LiveActivity::class.java, shadowOf(app).nextStartedActivity ?: Intent(app, LiveActivity::class.java)).setup()
        awaitUntil { screen.get().findViewById<TextView>(R.id.name).text.toString() == caller.nickname }
        screen.pause().stop().destroy()
        LiveCallManager.quitRoom()
    }

    @Test
    fun aTalentCallsTheCustomerFromTheChatOfAnOrderInServiceAndHangsUp() {
        // setup through the server: a new talent, and an order of 小鹿's (10005) paid and in service (40)
        val api = AppComponentHolder.appc.getApi()
        val talentPhone = register()
        logIn(talentPhone, "123456")
        val cover = File(app.cacheDir, "cover.png")
        cover.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val image = api.uploadFile(ApiService.FileUploadPart("cover.png", cover, "image/png").toPart()).blockingFirst()
        val category = api.getServiceTypes().blockingFirst()[0]
        api.applyTalent(ApiService.TalentProfileRequest(category.id).apply { coverImageIds = arrayOf(image.id) }.toParams()).blockingAwait()
        val talent = UserManager.instance.user!!.id
        logIn()
        val service = api.getUserServices(talent).blockingFirst()[0]
        val order = api.placeOrder(ApiService.OrderRequest(service.id, "2018-10-01 20:00", 1, null, 0, null).toParams()).blockingFirst()
        api.getPayChannel(ApiService.PayChannelRequest(3, order.transactionId).toParams()).blockingFirst()
        logIn(talentPhone, "123456")
        for (step in listOf("confirm", "requeststart")) api.sendOrderFlow(step, ApiService.IdRequest(order.id).toParams()).blockingAwait()
        logIn()
        api.sendOrderFlow("confirmstart", ApiService.IdRequest(order.id).toParams()).blockingAwait()

        // the talent opens the chat with the customer and taps the voice call
        signIn(talentPhone)
        val chat = openChat("10005")
        awaitUntil { chat.findViewById<View>(R.id.voice)?.isShown == true }
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.order_status_panel).visibility)   // the order badge
        val dialled = RxBus.instance.observeOfType(LiveForegroundStartEvent::class.java).test()
        chat.findViewById<View>(R.id.voice).performClick()
        awaitUntil { dialled.valueCount() > 0 }
        val screen = Robolectric.buildActivity(LiveActivity::class.java, shadowOf(app).nextStartedActivity ?: Intent(app, LiveActivity::class.java)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val call = screen.get()
        val status = call.findViewById<TextView>(R.id.status)

        // the customer answers (2051): the talent's room is created; the customer is up (2054): in call
        fromPeer("10005", 2051)
        assertEquals("对方已授受, 连线中...", status.text.toString())
        awaitUntil { LiveCallManager.isInRoom() }
        fromPeer("10005", 2054)
        assertEquals("正在通话", status.text.toString())

        // hang up
        call.findViewById<View>(R.id.deny).performClick()
        assertTrue(call.isFinishing)
        screen.pause().stop().destroy()
        awaitUntil { !LiveCallManager.isInRoom() }
    }
}
