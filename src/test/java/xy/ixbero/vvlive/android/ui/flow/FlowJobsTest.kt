/*
 * Runs the moments feature end to end under Robolectric, against the stub server started once per
 * class. Each test registers fresh accounts with register, which leaves the newest account logged
 * in. The order of register and post calls therefore decides who writes a post and who acts on it.
 * Screens are built by hand from the intents that earlier screens queued, and awaitUntil waits for
 * asynchronous loads to land. The helpers shown, clickText and texts read or drive the resulting
 * views, and results are checked both on screen and through api against the server.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.xy.ixbero.vvlive.server.StubServer
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.BottomOptionsDialogFragment
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.user.UserManager
import java.io.File
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil

/** Moments: post one and see it on top of the feed, like one, comment on one, one user's moments. */
@RunWith(RobolectricTestRunner::class)
class FlowJobsTest {

    /**
     * Besides the class setup, this holds register and shown, which FlowListPresenterTest also
     * calls.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()

        /** Registers a new account with the SMS code as the register screen does, and logs it in. */
        fun register(phone: String): User {
            val api = AppComponentHolder.appc.getApi()
            // The random-code reply is hashed with the phone and sent back to request the SMS
            // code. StubServer then exposes that code, so verifyPhone passes before register is
            // called.
            api.sendRandomCode(phone).flatMapCompletable { api.sendVerifyCode(phone, it.hashPhone(phone), null) }.blockingAwait()
            api.verifyPhone(phone, StubServer.smsCode(phone)!!).blockingAwait()
            // The password is sent as the hex MD5 of "123456". ApiRequest unwraps the register
            // reply, and refreshUser supplies the returned User, so the new account becomes the
            // current one.
            return api.register(phone, ByteString.encodeUtf8("123456").md5().hex(), null)
                    .map(ApiRequest())
                    .flatMap { UserManager.instance.refreshUser() }
                    .blockingFirst()
        }

        /** The moments a feed list shows, top first. */
        fun shown(screen: Activity): List<Post> {
            // Returns an empty list while the list has no BaseRecyclerAdapter, so callers can wait
            // on isNotEmpty. mapNotNull drops rows whose FlowItem holds no flow, so the result can
            // be shorter than itemCount.
            val adapter = screen.findViewById<RecyclerView>(R.id.list).adapter as? BaseRecyclerAdapter<*, *> ?: return emptyList()
            return (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as FlowingContract.FlowItem).flow }
        }
    }

    /**
     * This is a getter, so each use reads the application of the test that is currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aPostedMomentShowsOnceOnTopOfTheFeed() {
        register("13700001001")
        // A post made before the screen opens means the feed should already show something, so
        // before is a real baseline and not zero.
        AppComponentHolder.appc.getApi().addPost(ApiService.PostRequest().apply { text = "早些时候的动态" }.toParams()).blockingFirst()
        val main = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("tabIndex", RoomEnterHelper.tabIndexFollow)).setup()
        awaitUntil { shown(main.get()).isNotEmpty() }
        val before = shown(main.get()).size

        // The toolbar's add item must queue a start of CreateFlowActivity. nextStartedActivity
        // takes that intent off the shadow's queue, and the create screen is built from it.
        main.get().findViewById<Toolbar>(R.id.titleBar).menu.performIdentifierAction(R.id.add, 0)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CreateFlowActivity::class.java.name, intent.component?.className)
        // The feed is paused while the create screen runs and resumed afterwards. The test counts
        // on the resume to bring the new post into the list.
        main.pause()
        val create = Robolectric.buildActivity(CreateFlowActivity::class.java, intent).setup().get()
        create.findViewById<EditText>(R.id.text).setText("今天的第一条动态")
        create.findViewById<View>(R.id.send).performClick()
        awaitUntil { create.isFinishing }

        main.resume()
        // The new post must be at index 0. Comparing the count of distinct ids with the list size
        // fails if any post is listed twice.
        awaitUntil { shown(main.get()).size > before }
        val posts = shown(main.get())
        assertEquals("今天的第一条动态", posts[0].text)
        assertEquals(posts.size, posts.map { it.id }.distinct().size)
    }

    @Test
    fun aMomentWithAPicturePickedFromTheGalleryIsPublishedWithIt() {
        register("13700001008")
        val create = Robolectric.buildActivity(CreateFlowActivity::class.java, Intent(app, CreateFlowActivity::class.java)).setup().get()
        // Idling lets the picture grid bind its rows. Without this,
        // findViewHolderForAdapterPosition would find no holder at position 0.
        shadowOf(Looper.getMainLooper()).idle()
        // the "add picture" cell opens the picker; it answers with one picture
        create.findViewById<RecyclerView>(R.id.pics).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The picker's start is read together with its request intent, so receiveResult can answer
        // that same request with a 40x30 PNG as if it had been chosen.
        val picker = shadowOf(create).nextStartedActivityForResult
        val picture = File.createTempFile("picked", ".png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        shadowOf(Looper.getMainLooper()).idle()
        create.findViewById<EditText>(R.id.text).setText("配图的动态")
        create.findViewById<View>(R.id.send).performClick()
        awaitUntil { create.isFinishing }

        // The test expects sending to leave the created Post in ObjectCache under "flowCreated".
        // The server's copy is fetched by that id, and prepareMedia runs before imageCount is
        // read.
        val created = ObjectCache.getInstance().get("flowCreated") as Post
        val onServer = api.getPostDetail(created.id).blockingFirst().apply { prepareMedia() }
        assertEquals("配图的动态", onServer.text)
        assertEquals(1, onServer.imageCount)
    }

    @Test
    fun theFollowTabRecommendsUsersAndFollowsTheCheckedOnes() {
        register("13700001009")
        val main = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("tabIndex", RoomEnterHelper.tabIndexFollow)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The filter view is looked up by the id FlowFilterFragment.TYPE_FLAG or 2. Clicking it
        // must bring up the sheet tagged "recomUser".
        main.findViewById<View>(FlowFilterFragment.TYPE_FLAG or 2).performClick()

        var sheet: RecommendUserFragment? = null
        // The sheet counts as ready once it is resumed and its follow button is enabled. The last
        // lookup stays in sheet for the steps below.
        awaitUntil {
            sheet = main.supportFragmentManager.findFragmentByTag("recomUser") as? RecommendUserFragment
            sheet?.isResumed == true && sheet!!.follow.isEnabled
        }
        val recommended = sheet!!.list.adapter!!.itemCount
        sheet!!.follow.performClick()
        awaitUntil { !sheet!!.isAdded }
        assertTrue(recommended > 0)
        // The counts match only if every recommended user was followed and the account followed
        // nobody before. A sheet that follows just some of them fails here.
        assertEquals(recommended, api.getFollowList().blockingFirst().size)
    }

    /**
     * This is a getter, so each call goes through the current app component.
     */
    private val api get() = AppComponentHolder.appc.getApi()

    /**
     * Posts as whichever account register logged in last, and blocks until the created Post comes
     * back.
     */
    private fun post(text: String): Post = api.addPost(ApiService.PostRequest().apply { this.text = text }.toParams()).blockingFirst()

    /** Opens a user's moments list the way the profile's moments row does: the user under "user". */
    private fun openMomentsOf(user: User): Activity {
        // The user is put into the cache before the activity is built, so it is already there when
        // setup runs.
        ObjectCache.getInstance().put("user", user)
        return Robolectric.buildActivity(UserFlowingActivity::class.java, Intent(app, UserFlowingActivity::class.java)).setup().get()
    }

    @Test
    fun aUsersMomentsListShowsOnlyTheirMoments() {
        val author = register("13700001002")
        post("第一条")
        post("第二条")
        // This second register switches the logged-in account. The next post therefore belongs to
        // someone else and must not appear in the author's list.
        register("13700001003")
        post("别人的动态")

        val screen = openMomentsOf(author)
        awaitUntil { shown(screen).isNotEmpty() }
        // Newest comes first, so the later post leads. The title is the author's nickname followed
        // by the fixed suffix.
        assertEquals(listOf("第二条", "第一条"), shown(screen).map { it.text })
        assertEquals(author.nickname + "的动态", screen.title.toString())
    }

    @Test
    fun tappingLikeOnAMomentLikesItOnTheServer() {
        val author = register("13700001004")
        val moment = post("点个赞吧")
        // The liker must be a different account from the author.
        register("13700001005")

        val screen = openMomentsOf(author)
        awaitUntil { shown(screen).isNotEmpty() }
        val list = screen.findViewById<RecyclerView>(R.id.list)
        (list.findViewHolderForAdapterPosition(0) as FlowViewHolder2).likePanel.performClick()

        // The server's detail, read as the liker, must turn liked. Row 0 on screen must then also
        // show as liked, without a reload.
        awaitUntil { api.getPostDetail(moment.id).blockingFirst().isLiked }
        assertTrue(shown(screen)[0].isLiked)
    }

    @Test
    fun aCommentSentFromTheMomentsDetailReachesTheServerAndShows() {
        val author = register("13700001006")
        val moment = post("说点什么")
        register("13700001007")

        // a tap on the row opens the detail
        val feed = openMomentsOf(author)
        awaitUntil { shown(feed).isNotEmpty() }
        // Tapping row 0 queues the detail start, and the intent taken from the queue builds
        // FlowDetailActivity.
        feed.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(app).nextStartedActivity
        val detail = Robolectric.buildActivity(FlowDetailActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        detail.findViewById<EditText>(R.id.replay).setText("写得真好")
        detail.findViewById<View>(R.id.send).performClick()

        // Page 1 of the post's comments, sorted "new", must contain the text. The detail screen's
        // list must show it as well.
        awaitUntil { api.getCommentList("post", moment.id, "new", 1).blockingFirst().data!!.any { it.text == "写得真好" } }
        awaitUntil { texts(detail.findViewById(R.id.list)).contains("写得真好") }
    }

    @Test
    fun deletingOwnMomentFromItsDetailRemovesItFromTheList() {
        val me = register("13700001010")
        post("留下的")
        val gone = post("要删除的")
        ObjectCache.getInstance().put("user", me)
        val feedScreen = Robolectric.buildActivity(UserFlowingActivity::class.java, Intent(app, UserFlowingActivity::class.java)).setup()
        val feed = feedScreen.get()
        // With two posts of mine, row 0 is the newer one, the post that is about to be deleted.
        awaitUntil { shown(feed).size == 2 }
        feed.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The controller is kept so the feed can be paused now and resumed after the delete. The
        // check after resume expects the row gone with no wait.
        feedScreen.pause()
        val detail = Robolectric.buildActivity(FlowDetailActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // more -> 删除动态 -> confirm
        shadowOf(detail).clickMenuItem(R.id.more)
        shadowOf(Looper.getMainLooper()).idle()
        // The options sheet is the first BottomOptionsDialogFragment among the detail's fragments.
        // Its window is searched for the delete entry, and then the latest dialog is searched for
        // the confirm text from resources.
        val sheet = (detail as FragmentActivity).supportFragmentManager.fragments.first { it is BottomOptionsDialogFragment } as DialogFragment
        clickText(sheet.dialog!!.window!!.decorView, "删除动态")
        shadowOf(Looper.getMainLooper()).idle()
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.dialog_btn_confirmed))
        awaitUntil { detail.isFinishing }

        feedScreen.resume()
        assertEquals(listOf("留下的"), shown(feed).map { it.text })
        // The server's "people" list for me must no longer contain the deleted post's id.
        assertTrue(api.getPostList("people", null, -1, 12, null, me.id).blockingFirst().data!!.none { it.id == gone.id })
    }

    /** Clicks the clickable view that shows the text (or holds the view that does). */
    private fun clickText(root: View, text: String) {
        // Searches depth-first through the children in order. The first TextView whose text equals
        // the string exactly wins.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        // No match throws an AssertionError. Otherwise the walk climbs from the match to the
        // nearest view with a click listener, since the text view itself may not have one. If no
        // ancestor has one, v becomes null and the !! throws.
        var v: View? = find(root) ?: throw AssertionError("no view shows $text")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /** Every text the rows of a list show. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
