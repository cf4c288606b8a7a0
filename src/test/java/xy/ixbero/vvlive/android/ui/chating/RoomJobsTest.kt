package xy.ixbero.vvlive.android.ui.chating

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.user.UserManager

/** Jobs of the voice chat rooms, driven through the real screens against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomJobsTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = TestServer.ensureStarted()
    }

    @After
    fun tearDown() = UserManager.instance.logout()

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Job 16: the room list shows the rooms that are open on the server. */
    @Test
    fun roomListShowsAnOpenRoom() {
        val api = AppComponentHolder.appc.getApi()
        // 阿杰 (10006) opens his room
        api.login("13800000002", ByteString.encodeUtf8("123456").md5().hex()).map(ApiRequest()).blockingFirst()
        val room = api.openChatroom(null, null).blockingFirst()
        ScreensOpenTest.signIn()

        val app = RuntimeEnvironment.getApplication()
        val screen = Robolectric.buildActivity(ChatingRoomListActivity::class.java,
                Intent(app, ChatingRoomListActivity::class.java)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        await("the room list shows ${room.getDisplayName()}") {
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            texts(list).contains(room.getDisplayName())
        }
    }
}
