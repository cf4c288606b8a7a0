package xy.ixbero.vvlive.android.ui.flow

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.EditText
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.xy.ixbero.vvlive.server.StubServer
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.user.UserManager
import java.time.Duration

/** Moments: post one and see it on top of the feed, like one, comment on one, one user's moments. */
@RunWith(RobolectricTestRunner::class)
class FlowJobsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()

        /** Registers a new account with the SMS code as the register screen does, and logs it in. */
        fun register(phone: String): User {
            val api = AppComponentHolder.appc.getApi()
            api.sendRandomCode(phone).flatMapCompletable { api.sendVerifyCode(phone, it.hashPhone(phone), null) }.blockingAwait()
            api.verifyPhone(phone, StubServer.smsCode(phone)!!).blockingAwait()
            return api.register(phone, ByteString.encodeUtf8("123456").md5().hex(), null)
                    .map(ApiRequest())
                    .flatMap { UserManager.instance.refreshUser() }
                    .blockingFirst()
        }

        fun awaitUntil(condition: () -> Boolean) {
            repeat(100) {
                if (condition()) return
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
            }
            throw AssertionError("condition not met in 10 s")
        }

        /** The moments a feed list shows, top first. */
        fun shown(screen: Activity): List<Post> {
            val adapter = screen.findViewById<RecyclerView>(R.id.list).adapter as? BaseRecyclerAdapter<*, *> ?: return emptyList()
            return (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as FlowingContract.FlowItem).flow }
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aPostedMomentShowsOnceOnTopOfTheFeed() {
        register("13700001001")
        AppComponentHolder.appc.getApi().addPost(ApiService.PostRequest().apply { text = "早些时候的动态" }.toParams()).blockingFirst()
        val main = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("tabIndex", RoomEnterHelper.tabIndexFollow)).setup()
        awaitUntil { shown(main.get()).isNotEmpty() }
        val before = shown(main.get()).size

        main.get().findViewById<Toolbar>(R.id.titleBar).menu.performIdentifierAction(R.id.add, 0)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CreateFlowActivity::class.java.name, intent.component?.className)
        main.pause()
        val create = Robolectric.buildActivity(CreateFlowActivity::class.java, intent).setup().get()
        create.findViewById<EditText>(R.id.text).setText("今天的第一条动态")
        create.findViewById<android.view.View>(R.id.send).performClick()
        awaitUntil { create.isFinishing }

        main.resume()
        awaitUntil { shown(main.get()).size > before }
        val posts = shown(main.get())
        assertEquals("今天的第一条动态", posts[0].text)
        assertEquals(posts.size, posts.map { it.id }.distinct().size)
    }
}
