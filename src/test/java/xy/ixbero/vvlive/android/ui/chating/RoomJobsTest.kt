package xy.ixbero.vvlive.android.ui.chating

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.tencent.TIMGroupManager
import com.tencent.TIMManager
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.xy.ixbero.vvlive.server.StubServer
import xy.ixbero.android.im.LiveRoomController
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.gift.model.GiftManager
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.ConnectionManager
import xy.ixbero.vvlive.android.service.MMServer
import xy.ixbero.vvlive.android.ui.user.MyTalentsActivity
import xy.ixbero.vvlive.android.ui.SquareFragment
import xy.ixbero.vvlive.android.ui.user.WalletActivity
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.user.UserManager
import java.time.Duration

/**
 * Jobs of the voice chat rooms on the real screens, against the server stand-in. The host is 小鹿
 * (10005, the seed talent); guests are new accounts. The server's room commands reach the rooms
 * through the IM stand-in's groups.
 */
@RunWith(RobolectricTestRunner::class)
class RoomJobsTest {

    companion object {
        /**
         * The starting value comes from the clock, so phone numbers and room names differ between
         * runs. It is incremented at each use, so they differ within a run too. The value lies
         * between 0 and 999999.
         */
        private var next = (System.nanoTime() / 1000 % 1000000).toInt()
        private val toGroups = StubServer.GroupSender { group, json -> TIMGroupManager.getInstance().sendFromServer(group, json.toByteArray()) }

        @JvmStatic
        @BeforeClass
        fun server() {
            TestServer.ensureStarted()
            // The sender is set once for the class. The stale-command test turns it off briefly
            // and puts it back.
            StubServer.setGroupSender(toGroups)
        }
    }

    private val api get() = AppComponentHolder.appc.getApi()
    /**
     * Each screen started through start() is kept here, so tearDown can stop and destroy it.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()
    private lateinit var hostToken: String
    private lateinit var server: ServiceController<MMServer>

    @Before
    fun setUp() {
        // The permission is granted before the service and screens are created, so code that asks
        // for it finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        server = Robolectric.buildService(MMServer::class.java).create() // as App starts it: IM login and messages
        // Only the token is kept, and the app is not signed in with it. Host calls go through
        // asUser, and hostScreen signs in with it.
        hostToken = api.login("13800000001", md5("123456")).blockingFirst().headers().get("token")!!
    }

    @After
    fun tearDown() {
        // Reversed so the latest screen is destroyed first, before the service and sessions it
        // relies on go away.
        screens.reversed().forEach { it.pause().stop().destroy() }
        idle()
        server.destroy()
        ConnectionManager.logout()
        UserManager.instance.logout()
        // Idling again runs the callbacks posted by the logouts before the next test.
        idle()
    }

    private fun md5(s: String) = ByteString.encodeUtf8(s).md5().hex()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread (its clock kept with the real one) until the condition holds; 10 s at most. */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("not in 10 s: $what")
            // Each round moves the looper's clock 20 ms and also sleeps 20 ms of real time. Looper
            // timers and work on other threads then advance together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Registers a new account with an SMS code; returns its token. */
    private fun newAccount(): String {
        // Takes the next counter value modulo 10^7, padded to seven digits: a counter of 42 gives
        // 13710000042.
        val phone = "1371" + String.format("%07d", next++ % 10000000)
        // A random code is requested, and then the SMS code is sent with the phone number hashed
        // by that random code.
        api.sendRandomCode(phone).flatMapCompletable { api.sendVerifyCode(phone, it.hashPhone(phone), null) }.blockingAwait()
        // The SMS code is read back from the server. The phone is verified first, and only then is
        // the account registered, so the token comes from the register response.
        return api.verifyPhone(phone, StubServer.smsCode(phone)!!)
                .andThen(api.register(phone, md5("123456"), null))
                .blockingFirst().headers().get("token")!!
    }

    /** Calls the server as the user of this token, while the app stays signed in as it is. */
    private fun <T> asUser(token: String, call: () -> T): T {
        val prefs = AccountPrefs.getInstance()
        val saved = prefs.token
        // The app's API calls take the token from the prefs, so swapping it makes the call run as
        // that user.
        prefs.token = token
        try {
            return call()
        } finally {
            // The saved token comes back even when the call throws, so a failing call does not
            // leave the app signed in as someone else.
            prefs.token = saved
        }
    }

    /** Signs the app in as the login screen leaves it, and waits for the IM login that follows. */
    private fun signIn(token: String): User {
        // Saved as the login screen saves it. Then the profile is loaded, and the IM login this
        // starts is awaited, because rooms need the IM session.
        ApiRequest().saveToken(token)
        val me = UserManager.instance.refreshUser().blockingFirst()
        await("IM login of ${me.id}") { TIMManager.getInstance().loginUser == me.id }
        return me
    }

    /** 小鹿 opens her room (with this name) on the server. */
    private fun hostRoom(name: String = "房间${next++}"): Room =
            asUser(hostToken) { api.openChatroom(name, null).blockingFirst() }

    /** Runs the job in a new room of 小鹿's locked with this passcode, and unlocks the room after it. */
    private fun withLockedRoom(passcode: String, job: (Room) -> Unit) {
        val room = hostRoom()
        // Lock changes are sent with the room's current seq, read fresh from the server.
        asUser(hostToken) { api.lockChatroom(info(room).seq, room.id, passcode).blockingFirst() }
        try {
            job(room)
        } finally {
            // An empty passcode unlocks the room in finally, so later tests find the host's room
            // open even if the job failed.
            asUser(hostToken) { api.lockChatroom(info(room).seq, room.id, "").blockingFirst() }
        }
    }

    /** The field of the passcode sheet that the room list shows for a locked room. */
    private fun codeField(roomList: Fragment): EditText =
            (roomList.childFragmentManager.findFragmentByTag("passcode") as PasscodeFragment).passcodeView
                    .let { v -> (0 until v.childCount).map { v.getChildAt(it) }.filterIsInstance<EditText>().first() }

    /** Opens the host's profile and taps its "正在房间「…」" row; returns the screen that opens. */
    private fun openFromHostsProfile(room: Room): Activity {
        // The profile screen reads its user from ObjectCache under "user".
        ObjectCache.getInstance().put("user", room.host!!)
        val profile = start(UserInfoActivity::class.java).window.decorView
        await("the profile shows the room") { texts(profile).contains("正在房间「${room.name}」") }
        click(profile, "正在房间「${room.name}」")
        // Returns whichever screen the row's click queues. It may be the main screen or the room
        // itself.
        return startNext()
    }

    /** A new talent opens a room (on the server). */
    private fun talentRoom(): Room = asUser(newAccount()) {
        // Thirty-two zero bytes are uploaded as a PNG cover. The talent application needs a cover
        // image id before the new account may open a room.
        val cover = api.uploadFile(MultipartBody.Part.createFormData("file", "c.png", RequestBody.create(MediaType.parse("image/png"), ByteArray(32)))).blockingFirst()
        api.applyTalent(ApiService.TalentProfileRequest("5").apply { coverImageIds = arrayOf(cover.id) }.toParams()).blockingAwait()
        api.openChatroom("房间${next++}", null).blockingFirst()
    }

    private fun start(type: Class<out Activity>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), type)): Activity {
        // setup() takes the activity through create, start and resume. The controller is recorded
        // so tearDown can destroy it.
        val controller = Robolectric.buildActivity(type, intent).setup()
        screens.add(controller)
        idle()
        return controller.get()
    }

    private fun startNext(): Activity {
        var next: Intent? = null
        // Each poll removes one queued intent. The loop stops at the first intent that names a
        // component.
        await("an activity is started") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { next = it }?.component != null }
        // Starts the class named by the intent and passes that same intent, so its extras reach
        // the screen.
        return start(Class.forName(next!!.component!!.className).asSubclass(Activity::class.java), next!!)
    }

    /** Enters the room as the room list hands it over, and waits until the server has the user in. */
    private fun enter(room: Room, me: User): ChatRoomActivity {
        // The room screen reads the room from ObjectCache under "chatRoom", as the room list
        // leaves it.
        ObjectCache.getInstance().put("chatRoom", room)
        val screen = start(ChatRoomActivity::class.java) as ChatRoomActivity
        await("${me.id} is in room ${room.id}") { users(room).contains(me.id) }
        // The server's member list and the presenter's group id are both awaited: the first shows
        // the join, the second shows the screen joined the room's IM group.
        await("the room is joined") { screen.get().presenter.getGroupId() == room.id }
        return screen
    }

    /** 小鹿 opens her room as the create screen hands it over, and waits until it is live. */
    private fun hostScreen(): Pair<ChatRoomActivity, Room> {
        signIn(hostToken)
        val room = api.openChatroom(null, null).blockingFirst()
        // Marked active and tagged "create" in ObjectCache, as the create screen hands it over.
        // The screen then opens the room as its host.
        room.active = true
        ObjectCache.getInstance().put("chatRoom", room)
        ObjectCache.getInstance().put("stFrom", "create")
        val screen = start(ChatRoomActivity::class.java) as ChatRoomActivity
        await("the room is live") { screen.get().presenter.getGroupId() == room.id }
        return screen to room
    }

    private fun roomView(screen: ChatRoomActivity) =
            screen.supportFragmentManager.findFragmentById(R.id.container) as ChatRoomFragment

    /** A new guest joins the room and takes a seat (by the server); returns the guest's token and id. */
    private fun seatedGuest(screen: ChatRoomActivity, room: Room): Pair<String, String> {
        val token = newAccount()
        val id = asUser(token) {
            val joined = api.joinChatroom(room.id, null).blockingFirst()
            // The seat request uses the seq that the join response returned.
            api.getMic(joined.seq, room.id, "").blockingFirst()
            api.getMyUserInfo().blockingFirst().id
        }
        // The seat reaches the host's screen only through the group command, so the seat view is
        // polled for it.
        await("the screen shows $id on a seat") { roomView(screen).findSeatByUserId(id) != null }
        return token to id
    }

    /** Taps the user's seat: the user card. */
    private fun card(screen: ChatRoomActivity, userId: String): View {
        idle()
        // Tapping the seat's avatar shows the user card, a dialog fragment tagged "userCard".
        roomView(screen).findSeatByUserId(userId)!!.view.avatar.performClick()
        idle()
        return (screen.supportFragmentManager.findFragmentByTag("userCard") as RoomUserDialog).dialog.window!!.decorView
    }

    private fun click(root: View, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        // Walks up from the matching text to the first view with a click listener, and fails with
        // every text on screen when none matches.
        generateSequence(find(root) ?: throw AssertionError("no '$text' in ${texts(root)}")) { it.parent as? View }
                .first { it.hasOnClickListeners() }.performClick() // the text, or the row that takes its clicks
        idle()
    }

    /** Chooses an entry of the room's "more" sheet. */
    private fun more(screen: ChatRoomActivity, option: String) {
        idle()
        screen.findViewById<View>(R.id.more).performClick()
        idle()
        // The "more" button shows the options sheet tagged "bottomOp". The option is clicked
        // inside that dialog.
        click((screen.supportFragmentManager.findFragmentByTag("bottomOp") as OptionsDialog).dialog.window!!.decorView, option)
    }

    /**
     * Reads the members straight from the server, so a check does not depend on what the screen
     * shows.
     */
    private fun users(room: Room): List<String> =
            api.getChatroomUsers(room.id, null).blockingFirst().data!!.map { it.id }

    private fun info(room: Room): Room = api.getChatroomInfo(room.id).blockingFirst()

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shown(list: RecyclerView): List<String> {
        // Measures and lays out the list at 1080 by 10000 pixels. This binds rows far below the
        // screen, so their texts can be read without scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 10000)
        return texts(list)
    }

    @Test
    fun roomListShowsAnOpenRoom() {
        val room = hostRoom()
        signIn(newAccount())

        val list = start(ChatingRoomListActivity::class.java).findViewById<RecyclerView>(R.id.list)
        await("the list shows ${room.name}") { shown(list).contains(room.name) }
    }

    @Test
    fun createARoomOpensIt() {
        signIn(hostToken)
        val screen = start(CreateRoomActivity::class.java)
        val name = "新房间${next++}"
        screen.findViewById<EditText>(R.id.room_name).setText(name)
        screen.findViewById<View>(R.id.create).performClick()

        assertEquals(ChatRoomActivity::class.java, startNext().javaClass)
        val mine = api.getMyChatroom().blockingFirst()
        assertEquals(name, mine.name)
        // The server reports the new room with status 1.
        assertEquals(1, mine.status)
    }

    @Test
    fun aGuestEntersARoomFromTheList() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val list = start(ChatingRoomListActivity::class.java).findViewById<RecyclerView>(R.id.list)
        await("the list shows ${room.name}") { shown(list).contains(room.name) }
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(room.name) }
        // The row is picked by the room's name among the rows the list has bound.
        row.performClick()

        val screen = startNext() as ChatRoomActivity
        await("${me.id} is in the room") { users(room).contains(me.id) }
        assertEquals(room.name, screen.titleView.text.toString())
    }

    @Test
    fun theRoomListAppendsTheNextPageAtItsEnd() {
        repeat(21) { talentRoom() } // more open rooms than a page (20)
        signIn(newAccount())
        val list = start(ChatingRoomListActivity::class.java).findViewById<RecyclerView>(R.id.list)
        await("the first page") { list.adapter?.itemCount == 22 } // the rating and random-room rows, 20 rooms
        // Scrolling near the end asks the list for its next page, and the await expects more than
        // the 22 first-page rows.
        list.smoothScrollToPosition(21)
        await("the next page") { list.adapter!!.itemCount > 22 }
    }

    @Test
    fun aGuestEntersAnOpenRoomFromTheHostsProfile() {
        ShadowChoreographer.setPaused(true) // frames follow the clock: the main screen's looping bubble doesn't run it past ObjectCache's 8 s
        val room = hostRoom()
        val me = signIn(newAccount())
        // For an open room, the profile's row first opens the main screen, and the main screen
        // then starts the room screen.
        assertTrue(openFromHostsProfile(room) is MainActivity)
        val screen = startNext() as ChatRoomActivity
        await("the guest is in the room") { users(room).contains(me.id) }
        assertEquals(room.name, screen.titleView.text.toString())
    }

    @Test
    fun aGuestEntersALockedRoomFromTheHostsProfile() = withLockedRoom("2468") { room ->
        val me = signIn(newAccount())
        val main = openFromHostsProfile(room) as MainActivity

        val square = main.supportFragmentManager.fragments.first { it is SquareFragment }
        val roomList = { square.childFragmentManager.fragments.first { it is RoomListFragment } }
        // For a locked room, the main screen's square shows the passcode sheet in its room list
        // instead of opening the room.
        await("the passcode is asked") { roomList().childFragmentManager.findFragmentByTag("passcode") != null }
        // Typing the full code enters the room with no confirm step, so the room screen is queued
        // next.
        codeField(roomList()).setText("2468")
        val screen = startNext() as ChatRoomActivity
        await("the guest is in the room") { users(room).contains(me.id) }
        assertEquals(room.name, screen.titleView.text.toString())
    }

    @Test
    fun aGuestTakesASeatAndLeavesIt() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val screen = enter(room, me)

        screen.findViewById<View>(R.id.upLive).performClick()
        await("${me.id} is on a seat") { info(room).mics!!.any { it.user?.id == me.id } }
        // Both the server's seats and the presenter are awaited, because the screen learns of the
        // seat through the group command.
        await("the screen shows ${me.id} on a seat") { screen.get().presenter.isOnSeat() }

        Thread.sleep(1000) // the button takes one click a second (a throttle on the real clock)
        screen.findViewById<View>(R.id.upLive).performClick()
        await("${me.id} left the seat") { info(room).mics!!.none { it.user?.id == me.id } }
    }

    @Test
    fun aGuestOnASeatTurnsTheMicOffAndOnAgain() {
        val room = talentRoom() // its seats are all open and unmuted
        val me = signIn(newAccount())
        val screen = enter(room, me)
        screen.findViewById<View>(R.id.upLive).performClick()
        await("${me.id} is on a seat") { screen.get().presenter.isOnSeat() }

        screen.findViewById<View>(R.id.voice).performClick()
        idle()
        // The mic state is read from LiveRoomController, not from the button's look.
        await("the mic is off") { !LiveRoomController.isMicEnabled() }
        screen.findViewById<View>(R.id.voice).performClick()
        idle()
        await("the mic is on again") { LiveRoomController.isMicEnabled() }
    }

    @Test
    fun aGuestSendsATextMessage() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val screen = enter(room, me)

        // send_button opens the input. The text is then sent with the send button.
        screen.findViewById<View>(R.id.send_button).performClick()
        idle()
        screen.findViewById<EditText>(R.id.input).setText("大家好")
        screen.findViewById<View>(R.id.send).performClick()

        val chat = screen.findViewById<RecyclerView>(R.id.chat_list)
        await("the chat shows the message") { shown(chat).any { it.contains("大家好") } }
    }

    @Test
    fun aGuestLeavesTheRoom() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val screen = enter(room, me)

        shadowOf(screen).clickMenuItem(R.id.menu_close)
        await("${me.id} left the room") { !users(room).contains(me.id) }
        // Closing must both leave the room on the server and finish the screen.
        await("the room screen is finished") { screen.isFinishing }
    }

    @Test
    fun theHostGivesAGiftToAGuestOnASeat() {
        val (screen, room) = hostScreen()
        val (guestToken, guest) = seatedGuest(screen, room)
        // The card's give button opens the gift panel, a dialog fragment tagged "GIFT". The first
        // gift is chosen and given.
        card(screen, guest).findViewById<View>(R.id.give).performClick()
        idle()
        val panel = screen.supportFragmentManager.findFragmentByTag("GIFT") as GiftListFragment
        val gifts = panel.dialog.window!!.decorView.findViewById<RecyclerView>(R.id.gift_list)
        shown(gifts)
        gifts.getChildAt(0).performClick()
        panel.dialog.window!!.decorView.findViewById<View>(R.id.giving).performClick()

        val price = api.getGiftList().blockingFirst()[0].price.toLong()
        // A new guest starts with no charm, so the charm equals the price of the first gift in the
        // list.
        await("$guest got the gift's charm") { asUser(guestToken) { api.getMyUserInfo().blockingFirst().wallet!!.charmTicket } == price }
    }

    @Test
    fun aGiftGivenInTheRoomPlaysItsAnimation() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val content = enter(room, me).findViewById<ViewGroup>(android.R.id.content)
        // The gift's effect must be loaded before the gift is sent, or there would be nothing to
        // play.
        await("the gift's effect is loaded") { GiftManager.instance.getGift("1") != null }

        ShadowChoreographer.setPaused(true) // frames follow the clock: the one-second animation takes its time
        asUser(hostToken) { api.sendGift(room.id, "1", me.id, 1, null).blockingFirst() }
        // The animation shows a line naming the receiver. It must appear and then go away.
        await("the gift's animation plays") { texts(content).contains("给${me.nickname}送了") }
        await("the animation ends") { !texts(content).contains("给${me.nickname}送了") }
    }

    @Test
    fun aGiftGivenInAnotherRoomShowsOnTheCallboardOfThisOne() {
        // The second seed account opens a room of its own, separate from the host's.
        val otherToken = api.login("13800000002", md5("123456")).blockingFirst().headers().get("token")!!
        val otherRoom = asUser(otherToken) { api.openChatroom("房间${next++}", null).blockingFirst() }
        val room = hostRoom()
        val me = signIn(newAccount())
        val content = enter(room, me).findViewById<ViewGroup>(android.R.id.content)

        asUser(otherToken) { api.sendGift(otherRoom.id, "1", "10005", 1, null).blockingFirst() }
        // The line names the other room, which shows the gift came from outside this room.
        await("the callboard shows the gift") { texts(content).any { it.contains("在房间 “${otherRoom.name}”") } }
    }

    @Test
    fun theHostRenamesTheRoomAndChangesItsNotice() {
        val (screen, room) = hostScreen()
        more(screen, "修改房间信息")
        val info = startNext()
        info.findViewById<EditText>(R.id.room_name).setText("改名${next++}")
        // The name is read back from the field, so the await compares the text the screen commits.
        val name = info.findViewById<EditText>(R.id.room_name).text.toString()
        info.findViewById<View>(R.id.commit).performClick()
        await("the room is named $name") { info(room).name == name }

        more(screen, "修改房间公告")
        val notice = startNext()
        notice.findViewById<EditText>(R.id.announcement).setText("欢迎来玩")
        notice.findViewById<View>(R.id.commit).performClick()
        await("the notice is set") { info(room).notice == "欢迎来玩" }
    }

    @Test
    fun theHostLocksTheRoomWithAPasscodeAndUnlocksIt() {
        val (screen, room) = hostScreen()
        more(screen, "房间上锁")
        val passcode = roomView(screen).childFragmentManager.findFragmentByTag("passcode") as PasscodeFragment
        val code = passcode.passcodeView
        (0 until code.childCount).map { code.getChildAt(it) }.filterIsInstance<EditText>().first().setText("1234")
        await("the room is locked") { info(room).isLocked() }
        val guest = newAccount()
        // A join with a wrong passcode must fail while the room is locked.
        asUser(guest) { assertTrue(runCatching { api.joinChatroom(room.id, "1111").blockingFirst() }.isFailure) }

        more(screen, "房间解锁")
        await("the room is unlocked") { !info(room).isLocked() }
    }

    @Test
    fun theHostMakesAGuestAnAdminAndRemovesTheRight() {
        val (screen, room) = hostScreen()
        val (_, guest) = seatedGuest(screen, room)
        more(screen, "设置管理员")
        val admins = startNext()
        shadowOf(admins).clickMenuItem(R.id.add)
        idle()
        admins.findViewById<EditText>(R.id.search_input).setText(guest)
        val found = admins.findViewById<RecyclerView>(R.id.list)
        await("the search finds $guest") { shown(found).isNotEmpty() }
        // The action button of the first search hit makes that user an admin.
        found.getChildAt(0).findViewById<View>(R.id.action).performClick()
        await("$guest is an admin") { api.getChatroomAdmins(room.id).blockingFirst().any { it.id == guest } }

        val list = { admins.findViewById<RecyclerView>(R.id.list) }
        await("the admin list shows $guest") { shown(list()).isNotEmpty() && list().getChildAt(0).findViewById<View>(R.id.remove) != null }
        list().getChildAt(0).findViewById<View>(R.id.remove).performClick()
        idle()
        // Removing asks for confirmation in a dialog. Its confirm button is found by the app's own
        // string.
        click(ShadowDialog.getLatestDialog().window!!.decorView, admins.getString(R.string.dialog_btn_confirmed))
        await("$guest is no admin") { api.getChatroomAdmins(room.id).blockingFirst().none { it.id == guest } }
    }

    @Test
    fun aGuestsSeatShowsTheMuteMarkWhileItIsMuted() {
        val (screen, room) = hostScreen()
        val (_, guest) = seatedGuest(screen, room)
        val seat = roomView(screen).findSeatByUserId(guest)!!.view
        val mark = (0 until seat.childCount).map { seat.getChildAt(it) }.filterIsInstance<ImageView>()
                .first { it.drawable?.let { d -> shadowOf(d).createdFromResId } == R.mipmap.ic_mute }
        val muted = { info(room).mics!!.first { it.user?.id == guest }.muted == 1 } // an earlier job may leave the seat muted
        val was = muted()
        assertEquals("the mark shows the seat's mute", was, mark.visibility == View.VISIBLE)
        card(screen, guest).findViewById<View>(R.id.mute_mic).performClick()
        // Both the server's mute flag and the mark's visibility must flip from their earlier
        // state. Neither may stay as it was.
        await("the mark follows the seat's mute") { muted() != was && (mark.visibility == View.VISIBLE) != was }
    }

    @Test
    fun theHostMutesAGuestsSeatThenKicksTheGuestOut() {
        val (screen, room) = hostScreen()
        val (_, guest) = seatedGuest(screen, room)
        card(screen, guest).findViewById<View>(R.id.mute_mic).performClick()
        // The kick follows only after the mute is seen on the server, so the two card actions do
        // not overlap.
        await("$guest's seat is muted") { info(room).mics!!.first { it.user?.id == guest }.muted == 1 }

        card(screen, guest).findViewById<View>(R.id.kick_room).performClick()
        await("$guest is out") { !users(room).contains(guest) }
    }

    @Test
    fun aGuestLeavesTheRoomToTheBubbleAndComesBackThroughIt() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val screen = enter(room, me)
        // Back from the room screen leaves the room to the bubble without leaving it on the
        // server, as the last check shows.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()

        val main = start(MainActivity::class.java)
        // Drains every intent queued so far, so the check below sees only the one the bubble
        // starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        val content = main.findViewById<ViewGroup>(android.R.id.content)
        content.getChildAt(content.childCount - 1).performClick() // the bubble, added last
        assertEquals(ChatRoomActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        assertTrue("still in the room", users(room).contains(me.id))
    }

    // ---- rules the room jobs rest on ----

    private fun freeSeat(room: Room) = info(room).mics!!.first { it.index > 0 && it.user == null && it.status == 1 }.id

    @Test
    fun theServersSeatCommandsPutTheGuestOnASeatAndTakeItOff() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val screen = enter(room, me)
        val mic = freeSeat(room)

        // Each host command carries the room's current seq, read fresh from the server, because
        // every change moves it on.
        asUser(hostToken) { api.giveMic(info(room).seq, room.id, mic, me.id).blockingFirst() }
        await("the guest is on the seat") { screen.get().presenter.isOnSeat() }
        asUser(hostToken) { api.takeDownSeat(info(room).seq, room.id, mic).blockingFirst() }
        await("the guest is off the seat") { !screen.get().presenter.isOnSeat() }
    }

    @Test
    fun theGuestIsToldOfAMuteItsEndAKickAndTheRoomClosing() {
        val room = hostRoom()
        val me = signIn(newAccount())
        enter(room, me)
        // A local helper that waits until the newest toast shows this text.
        fun told(text: String) = await("told '$text'") { ShadowToast.getTextOfLatestToast() == text }

        asUser(hostToken) { api.muteUser(info(room).seq, room.id, me.id, 1, null).blockingFirst() }
        told("您已被禁言")
        asUser(hostToken) { api.muteUser(info(room).seq, room.id, me.id, 0, null).blockingFirst() }
        told("您的禁言已解除")
        asUser(hostToken) { api.kickUser(info(room).seq, room.id, me.id).blockingFirst() }
        told(RuntimeEnvironment.getApplication().getString(R.string.msg_kicked_room))
        asUser(hostToken) { api.closeChatroom(info(room).seq, room.id).blockingAwait() }
        told(RuntimeEnvironment.getApplication().getString(R.string.msg_host_quited))
    }

    @Test
    fun aStaleCommandIsDroppedAndOnePastAGapReloadsTheRoom() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val presenter = enter(room, me).get().presenter
        // The test waits until the presenter's seq matches the server's, so the commands below
        // count relative to a known value.
        await("the seq is the server's") { presenter.getSeq() == info(room).seq }
        val seq = presenter.getSeq()
        val mic = info(room).mics!!.first { it.index == 1 }

        // This seat command carries the seq the presenter already holds, so it is stale and must
        // move nobody.
        TIMGroupManager.getInstance().sendFromServer(room.id,
                """{"type":2,"seq":$seq,"data":{"id":"${mic.id}","index":1,"status":1,"user":{"id":"${me.id}"}}}""".toByteArray())
        idle()
        assertTrue("a stale seat command moved nobody", presenter.getRoom().findMic(1)?.user?.id != me.id)

        // With the sender cleared, the notice change is applied on the server, but its group
        // command never reaches the room.
        StubServer.setGroupSender(null) // the command of this change gets lost
        asUser(hostToken) { api.changeNotice(seq, room.id, "跳号").blockingFirst() }
        StubServer.setGroupSender(toGroups)
        // A command five ahead of the held seq shows a gap. The presenter then reloads the room
        // and picks up the notice it missed.
        TIMGroupManager.getInstance().sendFromServer(room.id, """{"type":4,"seq":${seq + 5},"data":{}}""".toByteArray())
        await("the room is reloaded") { presenter.getRoom().notice == "跳号" }
    }

    @Test
    fun aLockedRoomIsEnteredFromTheListOnlyWithItsPasscode() = withLockedRoom("2468") { room ->
        val me = signIn(newAccount())
        val listScreen = start(ChatingRoomListActivity::class.java)
        val list = listScreen.findViewById<RecyclerView>(R.id.list)
        await("the list shows ${room.name}") { shown(list).contains(room.name) }
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(room.name) }.performClick()
        idle()
        // The passcode sheet belongs to the room list fragment of this screen.
        val code = codeField((listScreen as ChatingRoomListActivity).supportFragmentManager.fragments.first { it is RoomListFragment })

        code.setText("1357")
        idle()
        // A wrong code queues no screen. The right code then queues the room screen.
        assertTrue("no room opened with a wrong passcode", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity == null)
        code.setText("2468")
        assertEquals(ChatRoomActivity::class.java, startNext().javaClass)
        await("the guest is in the room") { users(room).contains(me.id) }
    }

    @Test
    fun aGiftBeyondTheBalanceOpensTheWallet() {
        val room = hostRoom()
        val me = signIn(newAccount())
        val screen = enter(room, me)
        // Tapping the host's seat opens the host's user card, where the give button is.
        roomView(screen).seatHost.performClick()
        idle()
        (screen.supportFragmentManager.findFragmentByTag("userCard") as RoomUserDialog).dialog.window!!.decorView
                .findViewById<View>(R.id.give).performClick()
        idle()
        val panel = screen.supportFragmentManager.findFragmentByTag("GIFT") as GiftListFragment
        val gifts = panel.dialog.window!!.decorView.findViewById<RecyclerView>(R.id.gift_list)
        shown(gifts)
        gifts.getChildAt(0).performClick()
        panel.dialog.window!!.decorView.findViewById<View>(R.id.giving).performClick()

        // A new account cannot pay for the first gift, so giving it queues the wallet with deposit
        // 2 in its extras.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WalletActivity::class.java.name, next.component!!.className)
        assertEquals(2, next.getIntExtra("deposit", 0))
    }

    @Test
    fun creatingARoomWithoutATalentOffersTheTalentApplication() {
        signIn(newAccount())
        val screen = start(CreateRoomActivity::class.java)
        screen.findViewById<View>(R.id.create).performClick()
        // The create click with no talent shows a dialog offering the application. The test waits
        // for its button and clicks it.
        await("the offer is shown") { ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView).contains("去申请") } == true }
        click(ShadowDialog.getLatestDialog().window!!.decorView, "去申请")

        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MyTalentsActivity::class.java.name, next.component!!.className)
        // The talent screen is opened with showTalentApply set, so it opens at the application.
        assertTrue(next.getBooleanExtra("showTalentApply", false))
    }
}
