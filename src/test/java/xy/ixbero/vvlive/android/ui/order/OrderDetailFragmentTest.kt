/*
 * Places an order through the API as a fixed account and puts the list's copy of it in ObjectCache
 * under "order". It then opens OrderDetailActivity and waits until the screen fills in the count
 * and comment from its own load. The wait loop drives the main looper by hand, because the detail
 * arrives from a background request and only lands once posted work is run.
 */
package xy.ixbero.vvlive.android.ui.order

import android.os.Looper
import android.widget.TextView
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.service.AppComponentHolder

/** An order picked in the order list (handed over as "order") opens its detail, loaded by its own id. */
@RunWith(RobolectricTestRunner::class)
class OrderDetailFragmentTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = TestServer.ensureStarted()
    }

    @Test
    fun anOrderFromTheListLoadsItsDetail() {
        val api = AppComponentHolder.appc.getApi()
        // The password is sent as the MD5 hex of the plain text, the same form the register helper
        // in OrderJobsTest uses.
        val login = api.login("13800000001", ByteString.encodeUtf8("123456").md5().hex()).blockingFirst()
        // The session token comes back in the response's "token" header, and the later calls are
        // made after it is stored in AccountPrefs.
        AccountPrefs.getInstance().token = login.headers().get("token")
        val service = api.getUserServices("10006").blockingFirst()[0]
        val placed = api.placeOrder(ApiService.OrderRequest(service.id, "2018-10-01 20:00", 2, "晚上见", 0, null).toParams()).blockingFirst()
        // The screen is handed the list's copy rather than the placeOrder result, so the test
        // covers the detail being loaded by the order's id.
        val order = api.getOrderList(ApiService.TypedPagedRequest(1, 0).toParams()).blockingFirst().data!!.first { it.id == placed.id }

        ObjectCache.getInstance().put("order", order)
        val activity = Robolectric.buildActivity(OrderDetailActivity::class.java).setup().get()
        val count = activity.findViewById<TextView>(R.id.count)
        val comment = activity.findViewById<TextView>(R.id.comment)
        // The loop gives the load up to 10 s. Each round idles the main looper so posted results
        // are delivered, then sleeps 10 ms to let the background request progress.
        val deadline = System.currentTimeMillis() + 10000
        while (count.text.isEmpty()) {
            assertTrue("no detail in time", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        // "x2" is the quantity 2 from the order request, shown with an x in front.
        assertEquals("x2", count.text.toString())
        assertEquals("晚上见", comment.text.toString())
    }
}
