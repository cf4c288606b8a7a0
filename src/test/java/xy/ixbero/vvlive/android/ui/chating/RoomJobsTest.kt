package xy.ixbero.vvlive.android.ui.chating

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.tencent.TIMGroupManager
import com.tencent.TIMManager
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import server.xy.ixbero.vvlive.server.StubServer
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.ConnectionManager
import xy.ixbero.vvlive.android.service.MMServer
import xy.ixbero.vvlive.android.user.UserManager
import java.time.Duration

/**
 * Jobs of the voice chat rooms on the real screens, against the server stand-in. The host is 小鹿
 * (10005, the seed talent); guests are new accounts. The server's room commands reach the rooms
 * through the IM stand-in's groups.
 */
@RunWith(RobolectricTestRunner::class)
class RoomJobsTest {

    companion object {
        private var next = (System.nanoTime() / 1000 % 1000000).toInt()

        @JvmStatic
        @BeforeClass
        fun server() {
            TestServer.ensureStarted()
            StubServer.setGroupSender { group, json -> TIMGroupManager.getInstance().sendFromServer(group, json.toByteArray()) }
        }
    }

    private val api get() = AppComponentHolder.appc.getApi()
    private val screens = ArrayList<ActivityController<out Activity>>()
    private lateinit var hostToken: String
    private lateinit var server: ServiceController<MMServer>

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        server = Robolectric.buildService(MMServer::class.java).create() // as App starts it: IM login and messages
        hostToken = api.login("13800000001", md5("123456")).blockingFirst().headers().get("token")!!
    }

    @After
    fun tearDown() {
        screens.reversed().forEach { it.pause().stop().destroy() }
        idle()
        server.destroy()
        ConnectionManager.logout()
        UserManager.instance.logout()
        idle()
    }

    private fun md5(s: String) = ByteString.encodeUtf8(s).md5().hex()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(what: String, condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        throw AssertionError("not in 10 s: $what")
    }

    /** Registers a new account with an SMS code; returns its token. */
    private fun newAccount(): String {
        val phone = "1371" + String.format("%07d", next++ % 10000000)
        api.sendRandomCode(phone).flatMapCompletable { api.sendVerifyCode(phone, it.hashPhone(phone), null) }.blockingAwait()
        return api.verifyPhone(phone, StubServer.smsCode(phone)!!)
                .andThen(api.register(phone, md5("123456"), null))
                .blockingFirst().headers().get("token")!!
    }

    /** Calls the server as the user of this token, while the app stays signed in as it is. */
    private fun <T> asUser(token: String, call: () -> T): T {
        val prefs = AccountPrefs.getInstance()
        val saved = prefs.token
        prefs.token = token
        try {
            return call()
        } finally {
            prefs.token = saved
        }
    }

    /** Signs the app in as the login screen leaves it, and waits for the IM login that follows. */
    private fun signIn(token: String): User {
        ApiRequest().saveToken(token)
        val me = UserManager.instance.refreshUser().blockingFirst()
        await("IM login of ${me.id}") { TIMManager.getInstance().loginUser == me.id }
        return me
    }

    /** 小鹿 opens her room (with this name) on the server. */
    private fun hostRoom(name: String = "房间${next++}"): Room =
            asUser(hostToken) { api.openChatroom(name, null).blockingFirst() }

    private fun start(type: Class<out Activity>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), type)): Activity {
        val controller = Robolectric.buildActivity(type, intent).setup()
        screens.add(controller)
        idle()
        return controller.get()
    }

    private fun startNext(): Activity {
        var next: Intent? = null
        await("an activity is started") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { next = it } != null }
        return start(Class.forName(next!!.component!!.className).asSubclass(Activity::class.java), next!!)
    }

    /** Enters the room as the room list hands it over, and waits until the server has the user in. */
    private fun enter(room: Room, me: User): ChatRoomActivity {
        ObjectCache.getInstance().put("chatRoom", room)
        val screen = start(ChatRoomActivity::class.java) as ChatRoomActivity
        await("${me.id} is in room ${room.id}") { users(room).contains(me.id) }
        await("the room is joined") { screen.get().presenter.getGroupId() == room.id }
        return screen
    }

    private fun users(room: Room): List<String> =
            api.getChatroomUsers(room.id, null).blockingFirst().data!!.map { it.id }

    private fun info(room: Room): Room = api.getChatroomInfo(room.id).blockingFirst()

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shown(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 10000)
        return texts(list)
    }

    @Test
    fun roomListShowsAnOpenRoom() {
        val room = hostRoom()
        signIn(newAccount())

        val list = start(ChatingRoomListActivity::class.java).findViewById<RecyclerView>(R.id.list)
        await("the list shows ${room.name}") { shown(list).contains(room.name) }
    }

    @Test
    fun createARoomOpensIt() {
        signIn(hostToken)
        val screen = start(CreateRoomActivity::class.java)
        val name = "新房间${next++}"
        screen.findViewById<EditText>(R.id.room_name).setText(name)
        screen.findViewById<View>(R.id.create).performClick()

        assertEquals(ChatRoomActivity::class.java, startNext().javaClass)
        val mine = api.getMyChatroom().blockingFirst()
        assertEquals(name, mine.name)
        assertEquals(1, mine.status)
    }

    @Test
    fun aGuestEntersARoomFromTheList() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val list = start(ChatingRoomListActivity::class.java).findViewById<RecyclerView>(R.id.list)
        await("the list shows ${room.name}") { shown(list).contains(room.name) }
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(room.name) }
        row.performClick()

        val screen = startNext() as ChatRoomActivity
        await("${me.id} is in the room") { users(room).contains(me.id) }
        assertEquals(room.name, screen.titleView.text.toString())
    }

    @Test
    fun aGuestTakesASeatAndLeavesIt() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val screen = enter(room, me)

        screen.findViewById<View>(R.id.upLive).performClick()
        await("${me.id} is on a seat") { info(room).mics!!.any { it.user?.id == me.id } }
        await("the screen shows ${me.id} on a seat") { screen.get().presenter.isOnSeat() }

        Thread.sleep(1000) // the button takes one click a second (a throttle on the real clock)
        screen.findViewById<View>(R.id.upLive).performClick()
        await("${me.id} left the seat") { info(room).mics!!.none { it.user?.id == me.id } }
    }

    @Test
    fun aGuestSendsATextMessage() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val screen = enter(room, me)

        screen.findViewById<View>(R.id.send_button).performClick()
        idle()
        screen.findViewById<EditText>(R.id.input).setText("大家好")
        screen.findViewById<View>(R.id.send).performClick()

        val chat = screen.findViewById<RecyclerView>(R.id.chat_list)
        await("the chat shows the message") { shown(chat).any { it.contains("大家好") } }
    }

    @Test
    fun aGuestLeavesTheRoom() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val screen = enter(room, me)

        shadowOf(screen).clickMenuItem(R.id.menu_close)
        await("${me.id} left the room") { !users(room).contains(me.id) }
        await("the room screen is finished") { screen.isFinishing }
    }
}
