/*
 * Tests the talent application screens and the VIP level page against the test server, checking
 * results through the API, toasts and started intents. Talents already applied are set up straight
 * through the API by appliedTalent, which uploads a cover and a voice file and sends an
 * introduction for the first service type. openApply hands the category to TalentApplyActivity
 * through ObjectCache before building it, and the tests then submit and compare the server's
 * introduction. The VIP tests raise a user's spend in ServerState, and the last test binds a phone
 * to a phone-less QQ user before the application opens.
 */
package xy.ixbero.vvlive.android.ui.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import ixbero.vvlive.android.view.LabelEditLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.media.AudioRecorder
import xy.ixbero.vvlive.android.model2.Category
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil
import xy.ixbero.vvlive.android.ui.user.TestUsers.findText
import xy.ixbero.vvlive.android.ui.user.TestUsers.idle
import java.io.File

/** Talent jobs (my talents -> edit an applied talent; what a new application needs) and the VIP level page. */
@RunWith(RobolectricTestRunner::class)
class TalentAndVipJobsTest {

    companion object {
        /**
         * Starts the server once for the class before any request.
         */
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()
    }

    /**
     * Read per use, so calls carry the current login.
     */
    private val api get() = AppComponentHolder.appc.getApi()

    /**
     * Runs before every test so picking images and recording voice are not held up by permission
     * requests.
     */
    @Before
    fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK, Manifest.permission.MODIFY_AUDIO_SETTINGS)

    /**
     * Writes the bytes to a cache file, uploads it as a multipart part with the given content type
     * and returns the id the server gives it.
     */
    private fun upload(name: String, bytes: ByteArray, type: String): String {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }
        return api.uploadFile(ApiService.FileUploadPart(name, file, type).toPart()).blockingFirst().id
    }

    /** A talent of the first category, applied earlier (cover, voice, introduction). */
    private fun appliedTalent(introduction: String): Category {
        // Always the first service type, so both this helper and openApply on the first type refer
        // to the same talent.
        val category = api.getServiceTypes().blockingFirst().first()
        val request = ApiService.TalentProfileRequest(category.id).apply {
            coverImageIds = arrayOf(upload("cover.png", byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2), "image/png"))
            voiceId = upload("voice.m4a", byteArrayOf(1, 2, 3), "audio/mp4")
            this.introduction = introduction
        }
        // Blocks until the application is stored, so the screens opened later load it.
        api.applyTalent(request.toParams()).blockingAwait()
        return category
    }

    private fun introduction(category: Category) = api.getTalentInfo(category.id).blockingFirst().introduction

    private fun openApply(category: Category): Activity {
        // Must be put before the activity is built, because the screen takes the category from
        // this cache key.
        ObjectCache.getInstance().put("talentType", category)
        return Robolectric.buildActivity(TalentApplyActivity::class.java).setup().get().also { idle() }
    }

    @Test
    fun anAppliedTalentIsOpenedFromMyTalentsAndItsIntroductionChanged() {
        TestUsers.register()
        val category = appliedTalent("会唱歌")
        // The extra turns on the apply entry of the talents list.
        val mine = Robolectric.buildActivity(MyTalentsActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MyTalentsActivity::class.java).putExtra(MyTalentsActivity.EXTRA_SHOW_TALENT_APPLY, true))
                .setup().get()
        awaitUntil { findText(mine, category.name) != null }
        // Walks up from the category label to its row and clicks it.
        generateSequence(findText(mine, category.name)!!) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        val next = shadowOf(mine).nextStartedActivity
        assertEquals(TalentApplyActivity::class.java.name, next.component!!.className)

        val screen = Robolectric.buildActivity(TalentApplyActivity::class.java, next).setup().get()
        val intro = screen.findViewById<LabelEditLayout>(R.id.introduce)
        // Waits until the screen has loaded the stored introduction, so the edit is a change.
        awaitUntil { intro.editText.toString() == "会唱歌" }
        intro.editView.setText("会唱歌也会弹琴")
        screen.findViewById<View>(R.id.commit).performClick()

        awaitUntil { ShadowToast.getTextOfLatestToast() == "申请成功" }
        assertEquals("会唱歌也会弹琴", introduction(category))
    }

    @Test
    fun aFirstApplicationOpensWithoutAnErrorAndIsSentWithCoverVoiceAndText() {
        TestUsers.register()
        val screen = openApply(api.getServiceTypes().blockingFirst().first())
        // Waits until the latest dialog exists and is hidden; a null dialog keeps waiting.
        awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
        // No toast at all means the opening showed no error.
        assertNull(ShadowToast.getTextOfLatestToast())

        screen.findViewById<View>(R.id.snapshoot).performClick()
        ProfileJobsTest.pickImage(screen)
        // Opens the recording panel, whose press button is held below.
        screen.findViewById<View>(R.id.no_voice_panel).performClick()
        idle()
        val press = screen.findViewById<View>(R.id.anim_press)
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        Thread.sleep(1100)
        // The down and up touches are 1.1 s of real time apart, to hold the button long enough to
        // count as a recording.
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        File(AudioRecorder.instance.filePath).writeBytes(byteArrayOf(1, 2, 3)) // Robolectric's recorder writes no file
        // Climbs from the press button to the view directly inside the content frame and clicks
        // its ok button to keep the recording.
        generateSequence(press) { it.parent as? View }.first { (it.parent as View).id == android.R.id.content }.findViewById<View>(R.id.ok).performClick()
        screen.findViewById<LabelEditLayout>(R.id.introduce).editView.setText("会唱歌")
        screen.findViewById<View>(R.id.commit).performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == "申请成功" }
        assertEquals("会唱歌", introduction(api.getServiceTypes().blockingFirst().first()))
    }

    @Test
    fun anApplicationNeedsACoverAVoiceAndAChange() {
        TestUsers.register()
        val fresh = api.getServiceTypes().blockingFirst().first()
        val screen = openApply(fresh)
        val commit = screen.findViewById<View>(R.id.commit)
        fun submit(): String { commit.performClick(); idle(); return ShadowToast.getTextOfLatestToast() }
        // A new application needs a cover first and a voice second.
        assertEquals("必须选择技能封面图", submit())
        screen.findViewById<View>(R.id.snapshoot).performClick()
        ProfileJobsTest.pickImage(screen)
        assertEquals("必须录制一段语音简介", submit())

        // Applies the same first category through the API, so the next screen opens an existing
        // talent.
        val applied = appliedTalent("会跳舞")
        val again = openApply(applied)
        awaitUntil { again.findViewById<LabelEditLayout>(R.id.introduce).editText.toString() == "会跳舞" }
        again.findViewById<View>(R.id.commit).performClick()
        idle()
        // Submitting the loaded content unchanged is refused.
        assertEquals("未修改内容", ShadowToast.getTextOfLatestToast())
        // An introduction of only spaces counts as empty.
        again.findViewById<LabelEditLayout>(R.id.introduce).editView.setText("   ")
        again.findViewById<View>(R.id.commit).performClick()
        idle()
        assertEquals("必须一句文字简介", ShadowToast.getTextOfLatestToast())
        // Neither refused submit reached the server.
        assertEquals("会跳舞", introduction(applied))
    }

    @Test
    fun vipPageShowsTheLevelAndWhatIsLeftToTheNextAndOpensTheTopUp() {
        val user = TestUsers.register()
        ServerState.addSpend(user.id, 30000) // test code only: spend as paid orders leave it
        val screen = Robolectric.buildActivity(VipLevelActivity::class.java).setup().get()
        // seed thresholds 10000, 50000, ...: 30000 is level 1, half way to level 2
        awaitUntil { screen.findViewById<TextView>(R.id.announcement).text.toString() == "还差20000财富值可以升级到Lv.2" }
        assertEquals("Lv.1", screen.findViewById<TextView>(R.id.level).text.toString())
        assertEquals("财富值: 30000", screen.findViewById<TextView>(R.id.level_cost).text.toString())
        // Half way from 10000 to 50000: (30000 - 10000) / (50000 - 10000) gives level 50 on the
        // progress background.
        assertEquals(50, screen.findViewById<View>(R.id.progress).background.level)

        screen.findViewById<View>(R.id.deposit).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(WalletActivity::class.java.name, next.component!!.className)
        // The top-up screen gets the extra deposit set to 0.
        assertEquals(0, next.getIntExtra("deposit", -1))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun vipPageShowsNoNegativePointsLeftBeforeTheLevelsLoad() {
        val user = TestUsers.register()
        ServerState.addSpend(user.id, 30000)
        // Refreshes the cached user so the screen already shows the raised spend.
        xy.ixbero.vvlive.android.user.UserManager.instance.refreshUser().blockingFirst()
        // started, not idled further: the cached user is shown while the level thresholds still load
        val screen = Robolectric.buildActivity(VipLevelActivity::class.java).create().start().get()
        // With the thresholds not yet loaded, the announcement must hold no minus sign.
        assertFalse(screen.findViewById<TextView>(R.id.announcement).text.contains("-"))
    }

    @Test
    fun aTalentAskedForWithoutAPhoneBindsThePhoneFirstThenOpensTheApplication() {
        // a QQ account has no phone
        val login = api.loginWithQq("qq-token", "openid-" + System.nanoTime(), "app").blockingFirst()
        // Saving the returned token logs the app in as this account.
        xy.ixbero.vvlive.android.auth.ApiRequest().saveToken(login.token)
        xy.ixbero.vvlive.android.user.UserManager.instance.refreshUser().blockingFirst()
        val category = api.getServiceTypes().blockingFirst().first()
        val mine = Robolectric.buildActivity(MyTalentsActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MyTalentsActivity::class.java).putExtra(MyTalentsActivity.EXTRA_SHOW_TALENT_APPLY, true))
                .setup()
        awaitUntil { findText(mine.get(), category.name) != null }
        generateSequence(findText(mine.get(), category.name)!!) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        val bind = shadowOf(mine.get()).nextStartedActivity
        assertEquals(PhoneLoginActivity::class.java.name, bind.component!!.className)
        // The phone screen is started with the extra index 2.
        assertEquals(2, bind.getIntExtra("index", -1))

        // An 11-digit number from 137 and eight zero-padded digits of nanoTime.
        val phone = "137" + String.format("%08d", System.nanoTime() % 100000000)
        val screen = Robolectric.buildActivity(PhoneLoginActivity::class.java, bind).setup().get()
        idle()
        screen.findViewById<LabelEditLayout>(R.id.phone).editView.setText(phone)
        screen.findViewById<View>(R.id.send).performClick()
        // Polls until the server has made a code for this phone, then types that code.
        awaitUntil { server.xy.ixbero.vvlive.server.StubServer.smsCode(phone) != null }
        screen.findViewById<LabelEditLayout>(R.id.verify_code).editView.setText(server.xy.ixbero.vvlive.server.StubServer.smsCode(phone))
        screen.findViewById<View>(R.id.register).performClick()
        // The binding must reach the server before the list is resumed.
        awaitUntil { api.getMyUserInfo().blockingFirst().phone == phone }

        // Also waits for the app's cached user to carry the phone, so the list sees it.
        awaitUntil { xy.ixbero.vvlive.android.user.UserManager.instance.user?.phone == phone }
        // On resume, with the phone now bound, the list is expected to go on to the application
        // screen.
        mine.pause().resume()
        assertEquals(TalentApplyActivity::class.java.name, shadowOf(mine.get()).nextStartedActivity.component!!.className)
    }
}
