/*
 * Builds a talent through the API with one finished, commented order, then checks the real
 * screens. The talent page must list its introduction, the comment and a link row, and its last
 * row must open the comment list showing the same comment. The voice button must keep its least
 * width. Each API step runs under whichever token was stored last, so the order of the log-ins in
 * ratedTalent decides who does each step.
 */
package xy.ixbero.vvlive.android.ui.talent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil
import xy.ixbero.vvlive.android.ui.flow.FlowJobsTest.Companion.register
import java.io.File

/** The talent page shows the talent, its voice and the comments of its finished orders; all of them open in the comment list. */
@RunWith(RobolectricTestRunner::class)
class TalentJobsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()
    }

    private val api get() = AppComponentHolder.appc.getApi()
    private val app get() = RuntimeEnvironment.getApplication()

    private fun logIn(phone: String) {
        AccountPrefs.getInstance().token = api.login(phone, ByteString.encodeUtf8("123456").md5().hex()).blockingFirst().headers().get("token")
    }

    /**
     * Advances an order by one flow command under the current token, blocking until the server
     * answers.
     */
    private fun step(cmd: String, orderId: String) = api.sendOrderFlow(cmd, ApiService.IdRequest(orderId).toParams()).blockingAwait()

    /** A new talent with one finished order of 小鹿 (13800000001), rated with the given comment. */
    private fun ratedTalent(phone: String, comment: String): ServiceItem {
        val owner = register(phone)
        // The cover and the voice are temp files of 64 zero bytes; only the ids the uploads return
        // are used. applyTalent runs under the token that register leaves behind.
        val cover = File.createTempFile("cover", ".jpg").apply { writeBytes(ByteArray(64)) }
        val coverId = api.uploadFile(ApiService.FileUploadPart(cover.name, cover).toPart()).blockingFirst().id
        val voice = File.createTempFile("voice", ".m4a").apply { writeBytes(ByteArray(64)) }
        val voiceId = api.uploadFile(ApiService.FileUploadPart(voice.name, voice).toPart()).blockingFirst().id
        api.applyTalent(ApiService.TalentProfileRequest("1").apply {
            coverImageIds = arrayOf(coverId)
            this.voiceId = voiceId
            introduction = "带你上分，稳稳的"
        }.toParams()).blockingAwait()
        // The talent is taken as the first entry of the owner's service list.
        val talent = api.getUserServices(owner.id).blockingFirst()[0]

        logIn("13800000001")
        val order = api.placeOrder(ApiService.OrderRequest(talent.id, "2018-10-01 20:00", 1, null, 0, null).toParams()).blockingFirst()
        // The customer picks channel 3 (balance, per the order tests) for the order. The owner
        // then confirms it and requests the start, and the customer completes it and rates it 5
        // with the comment.
        api.getPayChannel(ApiService.PayChannelRequest(3, order.transactionId).toParams()).blockingFirst()
        logIn(phone)
        step("confirm", order.id)
        step("requeststart", order.id)
        logIn("13800000001")
        step("complete", order.id)
        api.submitOrderComment(order.id, 5, comment).blockingAwait()
        return talent
    }

    /** Every text a view shows, scrolling a list through all its rows. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is RecyclerView -> (0 until (view.adapter?.itemCount ?: 0)).flatMap {
            // A RecyclerView only has holders for laid-out rows, so each position is scrolled to
            // and the looper idled before reading it; a row that still has no holder gives no
            // texts. This case must come before the ViewGroup case, which would only see the
            // attached children.
            view.scrollToPosition(it)
            shadowOf(Looper.getMainLooper()).idle()
            view.findViewHolderForAdapterPosition(it)?.itemView?.let(::texts) ?: emptyList()
        }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist on return.
     */
    private fun open(type: Class<out Activity>, intent: Intent): Activity =
            Robolectric.buildActivity(type, intent).setup().get()

    @Test
    fun theTalentPageShowsTheTalentAndItsCommentsAndOpensTheCommentList() {
        val talent = ratedTalent("13700002001", "声音好听，下次还约")

        // a talent row hands the talent over under "talent"
        ObjectCache.getInstance().put("talent", talent)
        val page = open(TalentActivity::class.java, Intent(app, TalentActivity::class.java))
        val list = page.findViewById<RecyclerView>(R.id.list)
        // awaitUntil polls until the server data has been bound, and texts scrolls through the
        // whole list on each try.
        awaitUntil { texts(list).containsAll(listOf("带你上分，稳稳的", "声音好听，下次还约", "查看全部评价")) }

        // Clicking the last adapter row only records an intent in the shadow application. That
        // intent is read back and opened by hand, so its extras reach the comment list.
        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(CommentListActivity::class.java.name, next.component?.className)
        val comments = open(CommentListActivity::class.java, next)
        awaitUntil { texts(comments.findViewById(R.id.list)).contains("声音好听，下次还约") }

        // the voice button grows with the clip's length from the least width (the server gives no length)
        val play = (0 until list.adapter!!.itemCount).firstNotNullOf {
            list.scrollToPosition(it)
            shadowOf(Looper.getMainLooper()).idle()
            list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<View>(R.id.play)
        }
        assertEquals(AudioEffectPlayer.defaultMin, play.layoutParams.width)
    }
}
