/*
 * Checks that FlowListPresenter pages one user's posts, driving it with a view that only records
 * calls. FlowViewRecorder stores the size and the prepend and replace flags of each showFlows
 * call, and counts onError calls. The load helper treats each onError call as the end of one load.
 * The test then compares the recorded pages.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.os.Looper
import com.trello.rxlifecycle2.LifecycleTransformer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.service.AppComponentHolder

/** One user's posts, paged 12 at a time: the first page replaces the list, later pages are appended. */
@RunWith(RobolectricTestRunner::class)
class FlowListPresenterTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = TestServer.ensureStarted()
    }

    private class Shown(val size: Int, val prepend: Boolean, val replace: Boolean)

    private class FlowViewRecorder : FlowingContract.FlowView {
        val shown = ArrayList<Shown>()
        var ended = 0

        override fun showFlows(flows: List<Post>, prepend: Boolean, replace: Boolean) {
            shown.add(Shown(flows.size, prepend, replace))
        }
        override fun showFlowItem(flow: Post, position: Int) {}
        override fun onTypeSelected(type: String, tagName: String) {}
        override fun onTagSelected(type: String?, tagName: String?) {}
        override fun setPresenter(presenter: FlowingContract.FlowPresenter) {}
        /**
         * Throws, so any presenter path that asks the view for a lifecycle transformer fails the
         * test.
         */
        override fun <T> createConsumer(): LifecycleTransformer<T> = throw UnsupportedOperationException()
        override fun onLoadStart() {}
        /**
         * Each finished load must report here with local false. The counter it bumps is what load
         * waits on.
         */
        override fun onError(local: Boolean, error: Throwable?) {
            assertFalse("load failed: $error", local)
            ended++
        }
    }

    private val view = FlowViewRecorder()

    /**
     * Asserts isLoading right after starting, then idles the main looper every 10 ms until onError
     * fires once more. It fails after 10 seconds, and isLoading must be false once the load ends.
     */
    private fun load(presenter: FlowListPresenter, refreshing: Boolean) {
        val before = view.ended
        presenter.load(refreshing)
        assertTrue(presenter.isLoading)
        val deadline = System.currentTimeMillis() + 10000
        while (view.ended == before) {
            assertTrue("no page in time", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertFalse(presenter.isLoading)
    }

    @Test
    fun firstPageReplacesLaterPagesAppend() {
        // a new user publishes 25 posts: three pages
        val api = AppComponentHolder.appc.getApi()
        // Twenty-five posts at 12 per page give pages of 12, 12 and 1.
        val author = FlowJobsTest.register("13700001099")
        repeat(25) { i ->
            api.addPost(ApiService.PostRequest().apply { text = "动态 $i" }.toParams()).blockingFirst()
        }

        val presenter = FlowListPresenter(view)
        presenter.updateFilter("people", null, author.id)
        // The refreshing load must replace and prepend. The two loads after it must do neither.
        load(presenter, true)
        load(presenter, false)
        load(presenter, false)

        assertEquals(listOf(12, 12, 1), view.shown.map { it.size })
        assertEquals(listOf(true, false, false), view.shown.map { it.replace })
        assertEquals(listOf(true, false, false), view.shown.map { it.prepend })
    }
}
