/*
 * Drives OrderPayPresenter against the shared test server through a recording view. Before each
 * test a customer logs in, places an order and hands it to the presenter with submit. Each test
 * then calls a pay action and waits on the recorder's onError count, which the presenter bumps
 * when a request finishes, success included. Afterwards it reads the order's status back from the
 * server.
 */
package xy.ixbero.vvlive.android.ui.order

import android.app.Activity
import android.os.Looper
import com.trello.rxlifecycle2.LifecycleTransformer
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model2.Transaction2
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.service.AppComponentHolder

/** Paying an order: balance goes through the server; a channel left set by an unpaid attempt is reset first. */
@RunWith(RobolectricTestRunner::class)
class OrderPayPresenterTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = TestServer.ensureStarted()
    }

    /**
     * Records what the presenter reports. Only errors flagged local are kept in errors, while
     * ended counts every onError call and is the number awaitEnd waits on.
     */
    private class PayViewRecorder : OrderContract2.PayView {
        val paid = ArrayList<Int>()
        val errors = ArrayList<Throwable?>()
        var refreshed = 0
        var ended = 0

        override fun onPaid(method: Int) { paid.add(method) }
        override fun refresh() { refreshed++ }
        override fun getActivity2(): Activity? = null
        override fun setPresenter(presenter: OrderContract2.PayPresenter) {}
        override fun <T> createConsumer(): LifecycleTransformer<T> = throw UnsupportedOperationException()
        override fun onLoadStart() {}
        override fun onError(local: Boolean, error: Throwable?) {
            if (local) errors.add(error)
            ended++
        }
    }

    private val api: ApiService get() = AppComponentHolder.appc.getApi()
    private val view = PayViewRecorder()
    private lateinit var presenter: OrderPayPresenter
    private lateinit var request: ApiService.OrderRequest
    private lateinit var order: Transaction2

    @Before
    fun placeOrder() {
        // 小鹿 (13800000001) orders one unit of 阿杰's (10006) talent
        val login = api.login("13800000001", ByteString.encodeUtf8("123456").md5().hex()).blockingFirst()
        // The password goes over as the hex MD5 of its UTF-8 bytes. The returned token header is
        // stored so that the following API calls run as this customer.
        AccountPrefs.getInstance().token = login.headers().get("token")
        val service = api.getUserServices("10006").blockingFirst()[0]
        request = ApiService.OrderRequest(service.id, "2018-10-01 20:00", 1, null, 0, null)
        order = api.placeOrder(request.toParams()).blockingFirst()
        // The api is set before submit so that the presenter's pay calls reach the same test
        // server the order was placed on.
        presenter = OrderPayPresenter(view).also { it.api = api }
        presenter.submit(order, request)
    }

    private fun awaitEnd(count: Int) {
        val deadline = System.currentTimeMillis() + 10000
        // Counts add up over a whole test, so the second request is awaited with awaitEnd(2) and
        // the third with awaitEnd(3). The main looper is idled so that results posted to it get
        // delivered, and the loop fails after 10 seconds.
        while (view.ended < count) {
            assertTrue("no answer in time", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Fetches the order detail fresh on every call, so it shows the server's state rather than
     * anything the presenter holds.
     */
    private fun status(): Int = api.getOrderDetail(ApiService.IdRequest(order.id).toParams()).blockingFirst().orderStatus

    @Test
    fun balancePaysTheOrderOnTheServer() {
        presenter.payByBalance()   // channel 3: balance
        awaitEnd(1)

        assertEquals(listOf(3), view.paid)
        assertEquals(10, status())
    }

    @Test
    fun aChannelLeftSetByAnUnpaidAttemptIsResetThenBalancePays() {
        // an Alipay attempt sets the channel and stays unpaid
        api.getPayChannel(ApiService.PayChannelRequest(2, order.transactionId).toParams()).blockingFirst()
        assertEquals(0, status())

        // balance is refused with 400402 until the channel is unset
        presenter.payByBalance()
        awaitEnd(1)
        // Only local errors land in errors, so this refusal must have come back flagged local and
        // be an ApiException.
        assertEquals(400402, (view.errors.last() as ApiException).error.errcode)

        presenter.unsetPayChannel()
        awaitEnd(2)
        assertEquals(1, view.refreshed)
        presenter.payByBalance()
        awaitEnd(3)
        assertEquals(listOf(3), view.paid)
        assertEquals(10, status())
    }
}
