/*
 * Exercises the wallet and withdraw screens against the test server. Each test registers a fresh
 * user, and where needed seeds income or charm tickets straight into ServerState. It then drives
 * the real widgets and checks the toast, the stub server's records or the wallet read back through
 * getMyUserInfo. Amounts typed in yuan show up on the server in hundredths: 12 yuan of diamonds
 * takes 1200 from income, and a 120 yuan withdrawal takes 12000. clickText selects a pay method
 * row and setAlipayAccount fills the account form; both poll with awaitUntil because server
 * answers arrive asynchronously.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import ixbero.vvlive.android.view.LabelEditLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.xy.ixbero.vvlive.server.ServerState
import server.xy.ixbero.vvlive.server.StubServer
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil
import xy.ixbero.vvlive.android.ui.user.TestUsers.findText
import xy.ixbero.vvlive.android.ui.user.TestUsers.idle
import xy.ixbero.vvlive.android.ui.user.drawmoney.DrawingActivity

/** Money jobs: top up (WeChat stays unpaid; income into diamonds), withdraw income to Alipay, the withdraw gate. */
@RunWith(RobolectricTestRunner::class)
class MoneyJobsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()
    }

    private val api get() = AppComponentHolder.appc.getApi()
    /**
     * Reads the wallet fresh from the server on every call, so assertions see the server's state
     * rather than the screen's.
     */
    private fun me() = api.getMyUserInfo().blockingFirst()

    /**
     * Each pair becomes an int extra on the launch intent. The looper is idled after setup so that
     * work posted during start-up has run.
     */
    private fun open(type: Class<out Activity>, vararg extras: Pair<String, Int>): Activity =
            Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type)
                    .apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get().also { idle() }

    /**
     * Climbs the parent chain from a view to the item view that sits directly under a
     * RecyclerView; first() throws if the view is not inside a list.
     */
    private fun rowOf(view: View): View = generateSequence(view) { it.parent as? View }.first { it.parent is RecyclerView }

    /** Picks the pay method whose label starts with this text (the wallet ones add their balance). */
    private fun clickText(screen: Activity, text: String) {
        // A depth-first search for the first TextView whose text begins with the label, so a
        // wallet label followed by its balance still matches.
        fun find(view: View): View? = when {
            view is TextView && view.text.startsWith(text) -> view
            view is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        val list = screen.findViewById<RecyclerView>(R.id.pay_list)
        awaitUntil { list.adapter != null }
        // Rows are only bound while on screen, so the list is scrolled one position at a time
        // until the label has been bound.
        for (position in 0 until list.adapter!!.itemCount) {
            if (find(list) != null) break
            list.scrollToPosition(position)
            idle()
        }
        // A row under a pending rebind (the wallet relabels its rows) ignores clicks: click until it shows checked.
        awaitUntil {
            val row = rowOf(find(list)!!)
            row.performClick()
            idle()
            (row.findViewById<View>(R.id.checkbox) as android.widget.Checkable).isChecked
        }
    }

    @Test
    fun topUpWithWechatLeavesAnUnpaidTopUpOnTheServer() {
        val user = TestUsers.register()
        val screen = open(WalletActivity::class.java, "deposit" to 0)
        // Clicks the first preset amount on screen, which the pending top-up then records as 600.
        screen.findViewById<RecyclerView>(R.id.amount_list).getChildAt(0).performClick()
        clickText(screen, "微信")
        screen.findViewById<View>(R.id.commit).performClick()

        // The test waits on the stub's pending list rather than on a toast, because no success
        // toast is expected. The extra idle lets any late toast post before it is checked.
        awaitUntil { ServerState.pendingTopups(user.id).isNotEmpty() }
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast() != "充值成功")
        val pending = ServerState.pendingTopups(user.id).single()
        assertEquals(0, pending["account"].asInt)
        assertEquals(600, pending["amount"].asInt)
        assertEquals(1, pending["paychannel"].asInt)
        assertEquals(0L, me().wallet!!.balance)
    }

    @Test
    fun incomeBuysDiamondsForACustomAmount() {
        val user = TestUsers.register()
        ServerState.addIncome(user.id, 1500) // test code only: income as a paid order leaves it
        val screen = open(WalletActivity::class.java, "deposit" to 2)
        // 12 yuan at 100 diamonds a yuan takes 1200 of the 1500 seeded, which leaves 300 of
        // income.
        screen.findViewById<EditText>(R.id.custom_amount).setText("12")
        clickText(screen, "我的收益")
        screen.findViewById<View>(R.id.commit).performClick()

        awaitUntil { ShadowToast.getTextOfLatestToast() == "充值成功" }
        val wallet = me().wallet!!
        assertEquals(1200L, wallet.diamonds)
        assertEquals(300L, wallet.income)
    }

    @Test
    fun topUpRulesAmountFirstAndNotMoreThanTheIncome() {
        TestUsers.register()
        val screen = open(WalletActivity::class.java, "deposit" to 2)
        val commit = screen.findViewById<View>(R.id.commit)
        // With neither a preset nor a custom amount chosen, commit is refused locally before any
        // request.
        commit.performClick()
        assertEquals("请先选择要充值的金额", ShadowToast.getTextOfLatestToast())

        val custom = screen.findViewById<EditText>(R.id.custom_amount)
        // The custom field drops non-digits as they are typed. The unit label shows 100 diamonds a
        // yuan, so 15 gives 1500.
        custom.setText("1a5")
        assertEquals("15", custom.text.toString())
        assertEquals("元 (1500钻)", screen.findViewById<TextView>(R.id.custom_unit).text.toString())
        // The new user has no income, so paying 15 yuan from it fails and no diamonds arrive.
        clickText(screen, "我的收益")
        commit.performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("支付失败, 请重试") == true }
        assertEquals(0L, me().wallet!!.diamonds)
    }

    @Test
    fun aCustomAmountWithALeadingSpaceKeepsAllItsDigits() {
        TestUsers.register()
        val screen = open(WalletActivity::class.java, "deposit" to 2)
        val custom = screen.findViewById<EditText>(R.id.custom_amount)
        custom.setText(" 1a5")
        assertEquals("15", custom.text.toString())
    }

    /** Sets the Alipay account with the SMS code the server sent to the user's phone. */
    private fun setAlipayAccount(screen: Activity, user: User, account: String) {
        screen.findViewById<View>(R.id.bank_set).performClick()
        idle()
        screen.findViewById<View>(R.id.send).performClick()
        // The stub server records the code it sent for the phone, so polling waits for the send
        // request to reach it.
        awaitUntil { StubServer.smsCode(user.phone) != null }
        screen.findViewById<LabelEditLayout>(R.id.alipay_account).editView.setText(account)
        screen.findViewById<LabelEditLayout>(R.id.verify_code).editView.setText(StubServer.smsCode(user.phone))
        screen.findViewById<View>(R.id.commit).performClick()
        // A return to the withdraw form shows as R.id.money being present again. After that, the
        // account label must show the new account.
        awaitUntil { screen.findViewById<View>(R.id.money) != null }
        awaitUntil { screen.findViewById<TextView>(R.id.bank_card).text.toString() == account }
    }

    @Test
    fun anAlipayAccountWithAWrongCodeIsRefusedWithATip() {
        TestUsers.register()
        // accountType 1 is the value the income tests use and 3 the charm-ticket one. No code is
        // sent here, so the code entered is refused.
        val screen = open(DrawingActivity::class.java, "accountType" to 1)
        screen.findViewById<View>(R.id.bank_set).performClick()
        idle()
        screen.findViewById<LabelEditLayout>(R.id.alipay_account).editView.setText("pay@example.com")
        screen.findViewById<LabelEditLayout>(R.id.verify_code).editView.setText("000000")
        screen.findViewById<View>(R.id.commit).performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("提交失败") == true }
    }

    @Test
    fun withdrawIncomeToANewlySetAlipayAccount() {
        val user = TestUsers.register()
        ServerState.addIncome(user.id, 25000)
        val screen = open(DrawingActivity::class.java, "accountType" to 1)
        assertEquals("点击设置提现渠道", screen.findViewById<TextView>(R.id.bank_card).text.toString())
        setAlipayAccount(screen, user, "pay@example.com")
        assertEquals("支付宝", screen.findViewById<TextView>(R.id.bank_name).text.toString())

        // 120 yuan is a whole ten above 100, so it passes the local checks and takes 12000 from
        // the 25000 seeded.
        screen.findViewById<EditText>(R.id.money).setText("120")
        screen.findViewById<View>(R.id.commit).performClick()
        awaitUntil { screen.isFinishing }
        assertEquals(13000L, me().wallet!!.income)
    }

    @Test
    fun withdrawAmountsAreWholeTensFromAHundredAndNotMoreThanTheIncome() {
        val user = TestUsers.register()
        ServerState.addIncome(user.id, 10000)
        val screen = open(DrawingActivity::class.java, "accountType" to 1)
        setAlipayAccount(screen, user, "13900000000")
        val money = screen.findViewById<EditText>(R.id.money)
        val commit = screen.findViewById<View>(R.id.commit)
        // Returns the latest toast after one submit. The local checks answer at once, so a single
        // idle is enough for them.
        fun submit(amount: String): String { money.setText(amount); commit.performClick(); idle(); return ShadowToast.getTextOfLatestToast() }

        assertEquals("输入提现金额", submit(""))
        assertEquals("金额大于100", submit("90"))
        assertEquals("金额必须是10的倍数", submit("105"))
        // 110 passes every local rule but exceeds the 10000 seeded (100 yuan), so only the server
        // refuses it. The screen stays open and the income is unchanged.
        submit("110")
        awaitUntil { ShadowToast.getTextOfLatestToast().startsWith("提现异常") }
        assertFalse(screen.isFinishing)
        assertEquals(10000L, me().wallet!!.income)
    }

    @Test
    fun withdrawingAsksForTheIdentityCheckFirst() {
        val user = TestUsers.register()
        val wallet = open(WalletActivity::class.java)
        // Waits until the server answers as the new user and the income section has been laid out
        // before clicking its button.
        awaitUntil { me().id == user.id && wallet.findViewById<View>(R.id.my_income) != null }
        wallet.findViewById<View>(R.id.my_income).findViewById<View>(R.id.deposit).performClick()
        assertEquals("提现需要实名认证", ShadowToast.getTextOfLatestToast())
        assertEquals(PersonVerifyActivity::class.java.name, shadowOf(wallet).nextStartedActivity.component!!.className)
    }

    @Test
    fun charmTicketsAreWithdrawnUpToTheWholeYuanTheServerAllows() {
        val user = TestUsers.register()
        // 25100 tickets at 2 a fen make 12550 fen, or 125.50 yuan. Only the whole 125 yuan can be
        // drawn, which uses 25000 tickets and leaves 100.
        ServerState.addCharm(user.id, 25100) // test code only: tickets as received gifts leave them; 2 a fen
        // The Alipay account is set through the API with the code the stub recorded, so the screen
        // opens with an account already in place.
        api.getWalletVerifyCode().blockingAwait()
        api.setBankCard("支付宝", null, null, "pay@example.com", StubServer.smsCode(user.phone)!!).blockingAwait()
        val screen = open(DrawingActivity::class.java, "accountType" to 3)
        awaitUntil { screen.findViewById<TextView>(R.id.total_draw).text.toString() == "125元" }
        assertEquals("125.50元", screen.findViewById<TextView>(R.id.full_rmb).text.toString())
        // The amount is fixed at the whole-yuan total, so the field cannot be edited, and commit
        // withdraws exactly that.
        assertFalse(screen.findViewById<EditText>(R.id.money).isEnabled)

        screen.findViewById<View>(R.id.commit).performClick()
        awaitUntil { screen.isFinishing }
        assertEquals(100L, me().wallet!!.charmTicket)
    }
}
