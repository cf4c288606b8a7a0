/*
 * Drives the profile screens end to end against the test server through Robolectric, then reads
 * the saved user back from the API to check what reached the server. Each test first creates and
 * logs in its own user with TestUsers, opens a screen with open, fills its fields, clicks commit
 * and waits with awaitUntil for the screen to finish or a toast to appear. Image choices go
 * through pickImage, which must run right after the click that starts the picker. The companion's
 * uniqueName is also used by the other test classes to keep nicknames from clashing on the shared
 * server.
 */
package xy.ixbero.vvlive.android.ui.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.widget.EditText
import android.widget.RadioGroup
import ixbero.vvlive.android.view.LabelEditLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil
import xy.ixbero.vvlive.android.ui.user.TestUsers.idle
import java.io.File
import java.io.FileOutputStream

/** Profile jobs: complete the profile after registering, edit it, verify the identity, change the password. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {

    companion object {
        /**
         * Runs once before any test in the class, so the server is up before the first register
         * call.
         */
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()

        /**
         * Counter shared by every uniqueName call in the process, so two calls within the same
         * nanoTime remainder still differ.
         */
        private var names = 0
        /**
         * Appends the nanoTime remainder and then the counter, e.g. prefix "阿" with remainder 4821
         * and counter 0 gives "阿48210"; short prefixes keep the result well under the
         * ten-character nickname limit checked below.
         */
        fun uniqueName(prefix: String) = prefix + (System.nanoTime() % 10000) + (names++)

        /** Answers the system image picker that the gallery stand-in opened with a small PNG. */
        fun pickImage(screen: Activity) {
            // Reads the for-result intent that the preceding click started; called without such a
            // click there is no intent to answer.
            val started = shadowOf(screen).nextStartedActivityForResult
            val png = File(screen.cacheDir, "pick" + System.nanoTime() + ".png")
            // Writes a real 80x60 PNG into the cache directory so the screen has a readable file
            // behind the returned Uri.
            FileOutputStream(png).use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Delivers RESULT_OK with the file Uri as the data, answering the same intent the
            // screen started, so its onActivityResult matches the request.
            shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            // Flushes main-looper work the result posted before the caller goes on.
            idle()
        }
    }

    /**
     * A getter rather than a stored value, so each use reads the current component and its token
     * after a log in or password change.
     */
    private val api get() = AppComponentHolder.appc.getApi()
    /**
     * Blocks on the first emission, so each call is a fresh server read of the logged-in user.
     */
    private fun me() = api.getMyUserInfo().blockingFirst()

    /**
     * Runs before every test so the screens find these permissions granted and do not stop at a
     * permission request.
     */
    @Before
    fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK, Manifest.permission.MODIFY_AUDIO_SETTINGS)

    /**
     * setup runs create, start and resume; the idle then runs what those steps posted to the main
     * looper.
     */
    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get().also { idle() }

    /**
     * Writes into the inner edit view of the labelled field, which is where the screens read from.
     */
    private fun type(screen: Activity, id: Int, text: String) = screen.findViewById<LabelEditLayout>(id).editView.setText(text)

    @Test
    fun newUserCompletesTheProfileWithAvatarNicknameGenderAndBirthday() {
        TestUsers.register()
        val name = uniqueName("小新")
        val screen = open(PersonLiteActivity::class.java)
        // The avatar click starts the image picker that pickImage answers next.
        screen.findViewById<android.view.View>(R.id.avatar).performClick()
        pickImage(screen)
        // The surrounding spaces are there because the assertion below expects the bare name, so
        // the screen must trim the input.
        type(screen, R.id.nickname, "  $name ")
        screen.findViewById<RadioGroup>(R.id.sex).check(R.id.girl)
        screen.findViewById<android.view.View>(R.id.commit).performClick()

        // Waits for the save round trip to end before reading the server.
        awaitUntil { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        val saved = me()
        assertEquals(name, saved.nickname)
        // Checking the girl option is expected to save gender 0.
        assertEquals(0, saved.gender)
        // No birthday is picked on this screen, yet this date is expected on the server.
        assertEquals("1991-1-1", saved.birthday)
        // The avatar must have been uploaded, so its URL carries the server's files path.
        assertTrue(saved.getHeadImageUrl()!!.contains("/files/"))
    }

    @Test
    fun profileCompletionKeepsABirthdayTheUserAlreadyHas() {
        // TestUsers.other sets the birthday to 1995-5-5 before the screen opens.
        TestUsers.other(uniqueName("生"))
        val screen = open(PersonLiteActivity::class.java)
        screen.findViewById<android.view.View>(R.id.avatar).performClick()
        pickImage(screen)
        screen.findViewById<android.view.View>(R.id.commit).performClick()

        awaitUntil { screen.isFinishing }
        assertEquals("1995-5-5", me().birthday)
    }

    @Test
    fun profileCompletionAsksForEachMissingField() {
        TestUsers.register()
        val screen = open(PersonLiteActivity::class.java)
        val commit = screen.findViewById<android.view.View>(R.id.commit)
        // Each submit clicks commit, runs the posted work and returns the newest toast text.
        fun submit(): String { commit.performClick(); idle(); return ShadowToast.getTextOfLatestToast() }

        // Checks run in order nickname, gender, avatar; the first failing one is the only toast.
        assertEquals("请输入昵称(不得大于10位)", submit())
        // Eleven characters, one over the limit, so the same nickname toast must come back.
        type(screen, R.id.nickname, "12345678901")
        assertEquals("请输入昵称(不得大于10位)", submit())
        type(screen, R.id.nickname, uniqueName("阿"))
        assertEquals("请选择性别", submit())
        screen.findViewById<RadioGroup>(R.id.sex).check(R.id.boy)
        assertEquals("请设置头像", submit())
        assertFalse(screen.isFinishing)
        // Nothing was submitted, so the server still holds gender -1 for this user.
        assertEquals(-1, me().gender)
    }

    @Test
    fun editingTheNicknameSavesItOnTheServer() {
        TestUsers.other(uniqueName("旧"))
        val name = uniqueName("新")
        val screen = open(PersonModifyActivity::class.java) as FragmentActivity
        screen.findViewById<android.view.View>(R.id.nickname).performClick()
        idle()
        // The nickname click shows a dialog fragment found by the tag "editText".
        val dialog = screen.supportFragmentManager.findFragmentByTag("editText") as DialogFragment
        dialog.dialog.findViewById<EditText>(R.id.edit).setText(name)
        dialog.dialog.findViewById<android.view.View>(R.id.ok).performClick()
        idle()
        // The dialog only fills the field; the save happens on the menu item's click.
        shadowOf(screen).clickMenuItem(R.id.ok)

        awaitUntil { screen.isFinishing }
        assertEquals(name, me().nickname)
    }

    @Test
    fun aNicknameAnotherUserHoldsIsRefusedAndTheOldOneStays() {
        val taken = uniqueName("占")
        TestUsers.other(taken)
        val mine = uniqueName("我")
        TestUsers.other(mine)
        val screen = open(PersonModifyActivity::class.java) as FragmentActivity
        screen.findViewById<android.view.View>(R.id.nickname).performClick()
        idle()
        val dialog = screen.supportFragmentManager.findFragmentByTag("editText") as DialogFragment
        dialog.dialog.findViewById<EditText>(R.id.edit).setText(taken)
        dialog.dialog.findViewById<android.view.View>(R.id.ok).performClick()
        idle()
        shadowOf(screen).clickMenuItem(R.id.ok)

        // Only the toast prefix is matched, since the failure text can carry more after it.
        awaitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("修改失败，请重试") == true }
        assertFalse(screen.isFinishing)
        // The refused change leaves the nickname given by TestUsers.other.
        assertEquals(mine, me().nickname)
    }

    @Test
    fun identityIsVerifiedWithNameNumberAndBothPhotos() {
        TestUsers.register()
        val screen = open(PersonVerifyActivity::class.java)
        type(screen, R.id.realname, "张三")
        type(screen, R.id.id_card, "11010119900307123X")
        screen.findViewById<android.view.View>(R.id.front).performClick()
        pickImage(screen)
        screen.findViewById<android.view.View>(R.id.back).performClick()
        pickImage(screen)
        screen.findViewById<android.view.View>(R.id.commit).performClick()

        // Polls the server on every pass, because verification ends with no screen change to wait
        // on.
        awaitUntil { me().realManVerify == 1 }
    }

    @Test
    fun identityCheckWantsAFullIdNumberAndBothPhotos() {
        TestUsers.register()
        val screen = open(PersonVerifyActivity::class.java)
        val commit = screen.findViewById<android.view.View>(R.id.commit)
        fun submit(): String { commit.performClick(); idle(); return ShadowToast.getTextOfLatestToast() }

        assertEquals("请填写真实姓名", submit())
        type(screen, R.id.realname, "张三")
        // A ten-character number must be refused as an ID number.
        type(screen, R.id.id_card, "1101011990")
        assertEquals("请填写正确的身份证号", submit())
        type(screen, R.id.id_card, "11010119900307123X")
        assertEquals("请选择身份证 正面照", submit())
        screen.findViewById<android.view.View>(R.id.front).performClick()
        pickImage(screen)
        assertEquals("请选择身份证 反面照", submit())
    }

    @Test
    fun changingThePasswordKeepsTheAppSignedInWithTheNewToken() {
        val user = TestUsers.register("111111")
        val screen = open(PasswdActivity::class.java)
        type(screen, R.id.password_old, "111111")
        type(screen, R.id.password_new, "222222")
        screen.findViewById<android.view.View>(R.id.commit).performClick()

        awaitUntil { screen.isFinishing }
        assertEquals(user.id, me().id)
        // The old password must no longer log in, showing the change reached the server.
        assertTrue(runCatching { ScreensOpenTest.logIn(user.phone, "111111") }.isFailure)
        assertEquals(user.id, ScreensOpenTest.logIn(user.phone, "222222").id)
    }

    @Test
    fun aWrongOldPasswordIsRefusedAndTheScreenStays() {
        val user = TestUsers.register("333333")
        val screen = open(PasswdActivity::class.java)
        type(screen, R.id.password_old, "999999")
        type(screen, R.id.password_new, "444444")
        screen.findViewById<android.view.View>(R.id.commit).performClick()

        // The whole toast is matched, including the server's message in brackets.
        awaitUntil { ShadowToast.getTextOfLatestToast() == "修改密码失败 (修改密码错误)" }
        assertFalse(screen.isFinishing)
        // The old password still works, so nothing changed.
        assertEquals(user.id, ScreensOpenTest.logIn(user.phone, "333333").id)
    }

    @Test
    fun aBirthdayPickedInTheEditorSavesTheDateAndTheAgeCountingThisYear() {
        TestUsers.other(uniqueName("生"))
        val screen = open(PersonModifyActivity::class.java)
        screen.findViewById<android.view.View>(R.id.birthday).performClick()
        idle()
        // the picker as shown: the user taps 17 May 1990 (months 0-based) and OK
        val picker = screen.fragmentManager.findFragmentByTag("datepicker") as com.wdullaer.materialdatetimepicker.date.DatePickerDialog
        // Month 4 is May, and the saved string below uses 1-based months without zero padding.
        picker.onDayOfMonthSelected(1990, 4, 17)
        picker.dialog.findViewById<android.view.View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        idle()
        shadowOf(screen).clickMenuItem(R.id.ok)

        awaitUntil { screen.isFinishing }
        val saved = me()
        assertEquals("1990-5-17", saved.birthday)
        // The age counts the current year too, e.g. thirty years after 1990 it is 31.
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1990 + 1, saved.age)
    }
}
