/*
 * Drives the order screens end to end against the test server: each test makes a fresh talent and
 * a fresh customer, then moves an order through screens and API calls. It checks both what the
 * screens show and what the server reports afterwards. The helpers register users through the
 * SMS-code chain, place and pay orders, and poll order status and wallet balance. Other helpers
 * open activities under Robolectric and find views by their text. Screens receive their data
 * through ObjectCache keys or started intents, so each test puts the object in the cache or pops
 * the intent before building the activity.
 */
package xy.ixbero.vvlive.android.ui.order

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import ixbero.vvlive.android.view.LabelLayout
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.xy.ixbero.vvlive.server.ServerState
import server.xy.ixbero.vvlive.server.StubServer
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.order.flow.SingleOrderFlowActivity
import xy.ixbero.vvlive.android.ui.user.ScreensOpenTest.Companion.logIn
import xy.ixbero.vvlive.android.user.UserManager
import java.time.Duration
import java.util.Random
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil

/** Ordering a talent and what follows: pay, the order list, the order's course, its comment, the ledger. */
@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()
    }

    /**
     * The getters fetch the API and application on each use, so every test sees the current
     * application.
     */
    private val api: ApiService get() = AppComponentHolder.appc.getApi()
    private val app get() = RuntimeEnvironment.getApplication()

    // ---- people: a talent and a customer of their own, registered with the SMS code ----

    /** Registers a new user as the register screen does (verify the SMS code, register, load the user). */
    private fun register(): String {
        // The random part is 10000000 plus a value below 89999999, so it always has 8 digits. For
        // example, 0 gives 13710000000, an 11-digit number.
        val phone = "137" + (10000000 + Random().nextInt(89999999))
        // The random-code response supplies hashPhone, whose result goes with the send-code
        // request for the "register" purpose.
        val key = api.sendRandomCode(phone).blockingFirst()
        api.sendVerifyCode(phone, key.hashPhone(phone), "register").blockingAwait()
        // StubServer.smsCode reads back the code the stub server issued for this phone.
        // Verification runs before register, and refreshUser runs last, so UserManager holds the
        // new account when the chain completes.
        api.verifyPhone(phone, StubServer.smsCode(phone)!!)
                .andThen(api.register(phone, ByteString.encodeUtf8("123456").md5().hex(), null))
                .map(ApiRequest())
                .flatMap { UserManager.instance.refreshUser() }
                .blockingFirst()
        return phone
    }

    /** A new user who offers 情感咨询 (30 元 an hour). */
    private fun newTalent(): Pair<String, ServiceItem> {
        val phone = register()
        // The cover is a 32-byte body sent as image/png, which is enough for applyTalent to take
        // its id.
        val cover = api.uploadFile(MultipartBody.Part.createFormData("file", "c.png",
                RequestBody.create(MediaType.parse("image/png"), ByteArray(32)))).blockingFirst()
        // Category "5" is applied for. The talent's first listed service is what later orders are
        // placed against.
        api.applyTalent(ApiService.TalentProfileRequest("5").apply { coverImageIds = arrayOf(cover.id) }.toParams()).blockingAwait()
        return phone to api.getUserServices(UserManager.instance.user!!.id).blockingFirst()[0]
    }

    /** A new user with 100 元 topped up through Alipay, the payment provider's notice given. */
    private fun newCustomer(): String {
        val phone = register()
        // 10000 is 100 元 in the wallet's smallest unit. The later checks compare against 10000L,
        // and one hour at 30 元 is 3000.
        api.topUpWallet(0, 10000, 2).blockingFirst()
        // This marks the pending top-up as paid on the server, so the balance is credited before
        // any order is paid.
        ServerState.payTopUps(phone)
        return phone
    }

    /** The customer (logged in) orders one hour and pays with the balance, as the pay screen does. */
    private fun paidOrder(service: ServiceItem): ServiceOrder {
        // Quantity 1 at this service's price is 30 元, which is 3000 off the balance.
        val placed = api.placeOrder(ApiService.OrderRequest(service.id, "2018-10-01 20:00", 1, "晚上见", 0, null).toParams()).blockingFirst()
        // Channel 3 is the balance payment described in the doc comment above. The order is then
        // fetched again, so the returned copy carries the status after payment.
        api.getPayChannel(ApiService.PayChannelRequest(3, placed.transactionId).toParams()).blockingFirst()
        return order(placed.id)
    }

    private fun order(id: String): ServiceOrder = api.getOrderDetail(ApiService.IdRequest(id).toParams()).blockingFirst()

    /**
     * refreshUser fetches the wallet again, so each call reflects the server's current balance
     * rather than a cached user.
     */
    private fun balance(): Long = UserManager.instance.refreshUser().blockingFirst().wallet!!.balance

    // ---- screens ----

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * setup runs the activity through create, start and resume to visible. The idle afterwards
     * runs work the screen posted while starting.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
            Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /**
     * Each call pops the next started intent. A second call returns the one after it, so every
     * expected start must be taken exactly once.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Depth-first, in child order. A view that is not shown ends the search in its whole subtree,
     * so hidden matches are never returned.
     */
    private fun findText(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findText(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /**
     * This collects the text of every TextView, hidden ones included. It is used only as a failure
     * message.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The screen's current page is whatever fragment sits in android.R.id.content, which is how
     * the switch to PayFragment is detected.
     */
    private fun content(screen: FragmentActivity): Fragment = screen.supportFragmentManager.findFragmentById(android.R.id.content)!!

    /** Confirms the latest dialog (its "确定" button). */
    private fun confirmDialog() {
        // It relies on the dialog's confirm button being a TextView whose text is exactly "确定".
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        findText(dialog.window!!.decorView, "确定")!!.performClick()
        idle()
    }

    /** Opens the order's course the way the order detail's status row does. */
    private fun openFlow(order: ServiceOrder, role: Role): SingleOrderFlowActivity {
        // start launches the intent, which started() then pops to build the activity under
        // Robolectric.
        SingleOrderFlowActivity.start(app, order, role)
        return open(SingleOrderFlowActivity::class.java, started())
    }

    /** Picks 账户余额 in the pay methods and pays. */
    private fun payWithBalance(screen: Activity) {
        val methods = screen.findViewById<RecyclerView>(R.id.list)
        // The scroll makes sure a view holder exists for position 2, which is where the balance
        // method is expected to be. Without it, findViewHolderForAdapterPosition can return null.
        methods.scrollToPosition(2)
        idle()
        methods.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        screen.findViewById<View>(R.id.pay).performClick()
        // The pay screen finishing is the sign that payment went through.
        awaitUntil { screen.isFinishing }
    }

    /** After paying, the pay screen opens the order's detail (handing over its id): it shows the order. */
    private fun openPaidDetail() {
        val next = started()
        assertEquals(OrderDetailActivity::class.java.name, next.component!!.className)
        val detail = open(OrderDetailActivity::class.java, next)
        // "x1" matches the quantity 1 each order here is placed with.
        awaitUntil { detail.findViewById<TextView>(R.id.count).text.toString() == "x1" }
    }

    /**
     * Each check fetches the order detail again until the server reports the expected status.
     */
    private fun awaitStatus(id: String, status: Int) = awaitUntil { order(id).orderStatus == status }

    // ---- jobs ----

    @Test
    fun orderingATalentAndPayingWithTheBalance() {
        val (_, service) = newTalent()
        newCustomer()

        // the talent's page hands the talent over and opens the confirm screen
        ObjectCache.getInstance().put("talent", service)
        // OrderConfirmActivity reads the talent from the "talent" cache entry put there above.
        val screen = open(OrderConfirmActivity::class.java)
        screen.findViewById<View>(R.id.time).performClick()
        idle()
        (content(screen).childFragmentManager.findFragmentByTag("date_picker") as DatePickFragment).okButton.performClick()
        idle()
        screen.findViewById<EditText>(R.id.leave_msg).setText("晚上见")
        screen.findViewById<View>(R.id.commit).performClick()
        awaitUntil { content(screen) is PayFragment }

        payWithBalance(screen)

        openPaidDetail()
        // The customer is new, so this order is the only one in the list.
        val order = api.getOrderList(ApiService.TypedPagedRequest(1, 0).toParams()).blockingFirst().data!!.single()
        assertEquals(10, order.orderStatus)
        assertEquals("晚上见", order.comment)
        assertEquals(10000L - order.transactionAmount, balance())
    }

    @Test
    fun theOrderListShowsTheCustomersOrdersByTabAndTheTalentsTakenOrders() {
        val (talentPhone, service) = newTalent()
        val phone = newCustomer()
        paidOrder(service)
        // This second order stays unpaid, so the "待支付" entry is this one. The detail check below
        // confirms it by its 2018-10-02 time.
        api.placeOrder(ApiService.OrderRequest(service.id, "2018-10-02 20:00", 1, null, 0, null).toParams()).blockingFirst()

        val mine = open(OrderListActivity::class.java)
        awaitUntil { findText(mine.window.decorView, "待支付") != null }
        assertNotNull(findText(mine.window.decorView, "等待对方接单"))
        assertEquals("订单中心", mine.title.toString())
        // The code climbs from the matched text to the view whose parent is the RecyclerView,
        // which is the item's root, and clicks that.
        findText(mine.window.decorView, "待支付")!!.let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }.performClick()
        val detail = open(OrderDetailActivity::class.java, started())
        awaitUntil { detail.findViewById<LabelLayout>(R.id.server_time).contentView?.text.toString() == "2018-10-02 20:00" }

        logIn(talentPhone, "123456")
        // With Role.Liver in the "userRole" cache entry, the list shows the talent's taken orders,
        // titled 接单记录.
        ObjectCache.getInstance().put("userRole", Role.Liver)
        val takenScreen = Robolectric.buildActivity(OrderListActivity::class.java, Intent(app, OrderListActivity::class.java)).setup()
        val taken = takenScreen.get().also { idle() }
        awaitUntil { findText(taken.window.decorView, "希望您接单") != null }
        assertEquals("接单记录", taken.title.toString())
        assertNull(findText(taken.window.decorView, "待支付"))
        // turned, the screen keeps the talent's title and its restored tabs the talent's list
        val turned = takenScreen.recreate().get()
        assertEquals("接单记录", turned.title.toString())
        awaitUntil { findText(turned.window.decorView, "希望您接单") != null }
        // The customer is signed back in, so the test ends with the account it started under.
        logIn(phone, "123456")
    }

    @Test
    fun anOrderRunsItsCourseTheTalentAcceptsAndStartsTheCustomerAgreesAndFinishes() {
        val (talentPhone, service) = newTalent()
        val phone = newCustomer()
        val id = paidOrder(service).id

        logIn(talentPhone, "123456")
        val served = openFlow(order(id), Role.Liver)
        awaitUntil { served.findViewById<RecyclerView>(R.id.list).findViewById<View>(R.id.ok) != null }
        // The list's first ok button is the talent's accept.
        served.findViewById<RecyclerView>(R.id.list).findViewById<View>(R.id.ok).performClick()   // accept
        awaitStatus(id, 20)
        awaitUntil { findText(served.window.decorView, "开始服务") != null }
        findText(served.window.decorView, "开始服务")!!.performClick()   // ask to start
        awaitStatus(id, 30)

        logIn(phone, "123456")
        val customer = openFlow(order(id), Role.Guest)
        awaitUntil { customer.findViewById<RecyclerView>(R.id.list).findViewById<View>(R.id.ok) != null }
        // The customer's ok button agrees to the start the talent requested.
        customer.findViewById<RecyclerView>(R.id.list).findViewById<View>(R.id.ok).performClick()   // agree to start
        awaitStatus(id, 40)
        awaitUntil { findText(customer.window.decorView, "确认服务完成") != null }
        findText(customer.window.decorView, "确认服务完成")!!.performClick()   // service done
        awaitStatus(id, 100)

        logIn(talentPhone, "123456")
        // Once completed, the talent's wallet income equals the order's transaction amount.
        assertEquals(order(id).transactionAmount.toLong(), UserManager.instance.user!!.wallet!!.income)
        logIn(phone, "123456")
    }

    @Test
    fun theCustomerCancelsAPaidOrderBeforeItIsTakenAndGetsTheMoneyBack() {
        val (_, service) = newTalent()
        newCustomer()
        val order = paidOrder(service)
        // Paying takes exactly the transaction amount off the 10000 topped up.
        assertEquals(10000L - order.transactionAmount, balance())

        val flow = openFlow(order, Role.Guest)
        awaitUntil { findText(flow.window.decorView, "取消订单") != null }
        findText(flow.window.decorView, "取消订单")!!.performClick()
        confirmDialog()

        // After the cancel, the full 10000 is back in the balance.
        awaitStatus(order.id, 101)
        assertEquals(10000L, balance())
    }

    @Test
    fun theTalentRefusesANewOrderAndTheCustomerGetsTheMoneyBack() {
        val (talentPhone, service) = newTalent()
        val phone = newCustomer()
        val id = paidOrder(service).id

        logIn(talentPhone, "123456")
        val served = openFlow(order(id), Role.Liver)
        awaitUntil { served.findViewById<RecyclerView>(R.id.list).findViewById<View>(R.id.deny) != null }
        served.findViewById<RecyclerView>(R.id.list).findViewById<View>(R.id.deny).performClick()
        // The talent's deny moves the order to this status and returns the payment to the
        // customer.
        awaitStatus(id, 25)

        logIn(phone, "123456")
        assertEquals(10000L, balance())
    }

    @Test
    fun aFinishedOrderIsCommentedFromItsDetail() {
        val (talentPhone, service) = newTalent()
        val phone = newCustomer()
        val id = paidOrder(service).id
        logIn(talentPhone, "123456")
        // The course is pushed through the API in the same order as the screen test: confirm and
        // requeststart by the talent, then confirmstart and complete by the customer.
        api.sendOrderFlow("confirm", ApiService.IdRequest(id).toParams()).blockingAwait()
        api.sendOrderFlow("requeststart", ApiService.IdRequest(id).toParams()).blockingAwait()
        logIn(phone, "123456")
        api.sendOrderFlow("confirmstart", ApiService.IdRequest(id).toParams()).blockingAwait()
        api.sendOrderFlow("complete", ApiService.IdRequest(id).toParams()).blockingAwait()

        ObjectCache.getInstance().put("order", order(id))
        val detail = open(OrderDetailActivity::class.java)
        awaitUntil { detail.findViewById<TextView>(R.id.count).text.isNotEmpty() }
        // The comment menu item is visible for this completed order.
        assertTrue(shadowOf(detail).optionsMenu.findItem(R.id.comment).isVisible)
        shadowOf(detail).clickMenuItem(R.id.comment)
        val next = started()
        assertEquals(AddCommentActivity::class.java.name, next.component!!.className)

        val comment = open(AddCommentActivity::class.java, next)
        // With the rating still 0, commit is refused with a toast and the screen stays open.
        comment.findViewById<View>(R.id.commit).performClick()   // no stars yet
        assertEquals("请打个分吧", ShadowToast.getTextOfLatestToast())
        comment.findViewById<RatingBar>(R.id.rating).rating = 4f
        comment.findViewById<EditText>(R.id.comment).setText("声音好听")
        comment.findViewById<View>(R.id.commit).performClick()
        awaitUntil { comment.isFinishing }

        // The service has only this one comment, so single() returns the one just posted.
        val posted = api.getServiceComments(service.id, null).blockingFirst().data!!.single()
        assertEquals("声音好听", posted.comment)
        assertEquals(4, posted.rating)
    }

    @Test
    fun theBalanceLedgerListsTheTopUpAndTheOrderPayment() {
        val (_, service) = newTalent()
        newCustomer()
        paidOrder(service)

        // the wallet's balance card opens the ledger with account type 0
        val ledger = open(ParticularListActivity::class.java, Intent(app, ParticularListActivity::class.java).putExtra("accountType", 0))
        awaitUntil { findText(ledger.window.decorView, "充值余额") != null }
        // The list of all texts on the screen is the failure message, so a miss shows what the
        // ledger actually lists.
        assertTrue(texts(ledger.window.decorView).toString(), findText(ledger.window.decorView, "订单支付 情感咨询") != null)
    }

    @Test
    fun anUnpaidOrderIsPaidLaterFromItsDetail() {
        val (_, service) = newTalent()
        newCustomer()
        val placed = api.placeOrder(ApiService.OrderRequest(service.id, "2018-10-01 20:00", 1, null, 0, null).toParams()).blockingFirst()

        ObjectCache.getInstance().put("order", order(placed.id))
        val detail = open(OrderDetailActivity::class.java)
        awaitUntil { detail.findViewById<TextView>(R.id.count).text.isNotEmpty() }
        // For an unpaid order, the status row starts OrderConfirmActivity with "onlyToPay" set,
        // which skips straight to payment.
        detail.findViewById<View>(R.id.status).performClick()
        val next = started()
        assertTrue(next.getBooleanExtra("onlyToPay", false))

        payWithBalance(open(OrderConfirmActivity::class.java, next))
        openPaidDetail()
        assertEquals(10, order(placed.id).orderStatus)
        // No coupon is used here, so the balance is 10000 minus the full 3000, which is 7000.
        assertEquals(7000L, balance())
    }

    @Test
    fun anOrderInServiceGetsAnAddOnOrderPaidWithTheBalance() {
        val (talentPhone, service) = newTalent()
        val phone = newCustomer()
        val id = paidOrder(service).id
        logIn(talentPhone, "123456")
        // The talent's confirm puts the order into the course an add-on can be placed on.
        api.sendOrderFlow("confirm", ApiService.IdRequest(id).toParams()).blockingAwait()
        logIn(phone, "123456")
        val before = balance()

        // the chat's add-order button hands the order id over
        ObjectCache.getInstance().put("orderId", id)
        val screen = open(AddOrderActivity::class.java)
        // Pay is enabled only once the screen has loaded the order, so this wait comes before the
        // price check.
        awaitUntil { screen.findViewById<View>(R.id.pay).isEnabled }
        assertEquals("30元", screen.findViewById<TextView>(R.id.total_consume).text.toString())
        payWithBalance(screen)

        assertEquals(1, order(id).addOrderCount)
        // The add-on costs one more hour at 30 元, which is 3000 off the balance taken just before.
        assertEquals(before - 3000, balance())
    }

    @Test
    fun theCustomerAsksARefundOfAnAcceptedOrderAndTheTalentAgrees() {
        val (talentPhone, service) = newTalent()
        val phone = newCustomer()
        val id = paidOrder(service).id
        logIn(talentPhone, "123456")
        api.sendOrderFlow("confirm", ApiService.IdRequest(id).toParams()).blockingAwait()

        logIn(phone, "123456")
        val customer = openFlow(order(id), Role.Guest)
        awaitUntil { findText(customer.window.decorView, "申请退款") != null }
        findText(customer.window.decorView, "申请退款")!!.performClick()
        confirmDialog()
        // Asking for a refund moves the order to this status while the talent has not yet
        // answered.
        awaitStatus(id, 50)

        logIn(talentPhone, "123456")
        val served = openFlow(order(id), Role.Liver)
        awaitUntil { served.findViewById<RecyclerView>(R.id.list).findViewById<View>(R.id.ok) != null }
        served.findViewById<RecyclerView>(R.id.list).findViewById<View>(R.id.ok).performClick()
        // The talent's ok agrees to the refund, and the full 10000 is returned.
        awaitStatus(id, 102)

        logIn(phone, "123456")
        assertEquals(10000L, balance())
    }

    /** The confirm screen: a time is needed first; the first usable coupon is taken off; without it the full price is charged. */
    @Test
    fun theConfirmScreenNeedsATimeAndChargesWhatItShows() {
        val (_, service) = newTalent()
        newCustomer()
        ObjectCache.getInstance().put("talent", service)
        val screen = open(OrderConfirmActivity::class.java)
        val total = screen.findViewById<TextView>(R.id.total_consume)
        // Before a time is picked, the total is the full price for one hour.
        assertEquals("合计: 30元", total.text.toString())

        screen.findViewById<View>(R.id.commit).performClick()
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast())
        screen.findViewById<View>(R.id.coupon).performClick()
        assertEquals("请先选择时间", ShadowToast.getTextOfLatestToast())

        screen.findViewById<View>(R.id.time).performClick()
        idle()
        (content(screen).childFragmentManager.findFragmentByTag("date_picker") as DatePickFragment).okButton.performClick()
        // Once a time is picked, the screen takes the first usable coupon by itself and shows its
        // delete button.
        awaitUntil { screen.findViewById<View>(R.id.delete_coupon).visibility == View.VISIBLE }
        assertEquals("合计: 24.01元", total.text.toString())   // 八折券, at most 20 元 off

        screen.findViewById<View>(R.id.delete_coupon).performClick()
        // Removing the coupon restores the full 30 元, and that is what gets charged below.
        assertEquals("合计: 30元", total.text.toString())
        screen.findViewById<View>(R.id.commit).performClick()
        awaitUntil { content(screen) is PayFragment }
        assertEquals("30元", screen.findViewById<TextView>(R.id.total_consume).text.toString())
        payWithBalance(screen)
        openPaidDetail()
        assertEquals(7000L, balance())
    }

    /** The order list shows 10 a page; scrolled to its end it appends the next page. */
    @Test
    fun theOrderListLoadsTheNextPageAtItsEnd() {
        val (_, service) = newTalent()
        // This new user is the one placing the 11 orders. The test never tops up, so the orders
        // stay unpaid.
        register()
        repeat(11) { api.placeOrder(ApiService.OrderRequest(service.id, "2018-10-01 20:00", 1, null, 0, null).toParams()).blockingFirst() }

        val screen = open(OrderListActivity::class.java)
        val list = screen.findViewById<View>(R.id.pager).findViewById<RecyclerView>(R.id.list)
        awaitUntil { list.adapter?.itemCount == 10 }
        // Scrolling to the last of the 10 loaded items reaches the list's end and triggers the
        // next page, which holds the 11th order.
        list.smoothScrollToPosition(9)
        awaitUntil { list.adapter?.itemCount == 11 }
    }
}
