/*
 * Tests one-to-one chat under Robolectric, against the stub server and the IM SDK. Accounts are
 * created with register and put into the IM with signIn, which waits until the IM's login user is
 * that account. So a test signs in the sender, sends, and then signs in the receiver to inspect
 * what arrived. openChat passes the peer through ObjectCache before building ChatActivity.
 * shownTexts lays out the message list so its rows exist and can be read. After each test, signOut
 * stops ConnectionManager and logs out. Results are checked on screen and through
 * ChatManager.getMessages.
 */
package xy.ixbero.vvlive.android.ui.im

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.tencent.TIMConversationType
import com.tencent.TIMCustomElem
import com.tencent.TIMManager
import com.tencent.TIMMessage
import com.tencent.TIMMessageStatus
import com.tencent.TIMValueCallBack
import com.trello.rxlifecycle2.LifecycleTransformer
import com.trello.rxlifecycle2.RxLifecycle
import io.reactivex.Observable
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.xy.ixbero.vvlive.server.StubServer
import xy.ixbero.android.chat.message.ConversationItem
import xy.ixbero.android.chat.message.ImageMessage
import xy.ixbero.android.chat.message.MessageFactory
import xy.ixbero.android.chat.message.TextMessage
import xy.ixbero.android.im.ChatManager
import xy.ixbero.android.message.observer.MessageNotifier
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.TestServer
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.ConnectionManager
import xy.ixbero.vvlive.android.service.ImNotifier
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.user.ScreensOpenTest.Companion.logIn
import java.io.File
import xy.ixbero.vvlive.android.ui.user.TestUsers.awaitUntil

/** 1:1 chat jobs on ChatActivity: a text goes to another user, who finds it unread and reads it, and the conversation list shows it behind another app's message; a picture is previewed and sent; the peer is followed from the chat; customer service's bot answers commands; a message arriving elsewhere is notified. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestServer.ensureStarted()

        /**
         * next is added to the time, so two registrations within the same 10 ms still get
         * different phones.
         */
        private var next = 0

        /** Registers a new user with an SMS code, as the register screen does, and returns the phone. */
        fun register(): String {
            val api = AppComponentHolder.appc.getApi()
            // The phone is "137" plus eight digits: the time in 10 ms units plus next, taken
            // modulo 100000000 and zero-padded. For example, time/10 = 171234567890 with next 0
            // gives 34567890, so the phone is 13734567890.
            val phone = "137" + ((System.currentTimeMillis() / 10 + next++) % 100000000).toString().padStart(8, '0')
            api.sendRandomCode(phone).flatMapCompletable { api.sendVerifyCode(phone, it.hashPhone(phone), null) }.blockingAwait()
            api.verifyPhone(phone, StubServer.smsCode(phone)!!).blockingAwait()
            // The SMS steps match FlowJobsTest.register, but the account is not refreshed into
            // UserManager. Callers log in separately with logIn.
            api.register(phone, ByteString.encodeUtf8("123456").md5().hex(), null).blockingFirst()
            return phone
        }

        /** Signs in with the phone and waits until ConnectionManager (as MMServer starts it) has logged the IM in. */
        fun signIn(phone: String): String {
            // logIn returns the account id. ConnectionManager.start then brings the IM up, and the
            // wait ends only when the IM's login user equals that id.
            val id = logIn(phone, "123456").id
            ConnectionManager.start()
            awaitUntil { TIMManager.getInstance().loginUser == id }
            return id
        }

        /** Opens the chat with peer as UserInfoFragment does: the id goes through ObjectCache "imcId". */
        fun openChat(peer: String): Activity {
            // The peer id is put into the cache before the activity is built, so setup finds it.
            ObjectCache.getInstance().put("imcId", peer)
            val app = RuntimeEnvironment.getApplication()
            return Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)).setup().get()
        }

        /** The texts the chat list shows. */
        fun shownTexts(chat: Activity): List<String> {
            val list = chat.findViewById<RecyclerView>(R.id.list)
            // Measuring and laying out at a fixed 1080x1920 makes the RecyclerView create and bind
            // its rows. Only rows that fit in that area are read.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            val texts = ArrayList<String>()
            fun walk(v: View) {
                // Only TextViews with the id msg count, so any other text in a row is left out.
                if (v is TextView && v.id == R.id.msg) texts.add(v.text.toString())
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(list)
            return texts
        }

        fun typeAndSend(chat: Activity, text: String) {
            chat.findViewById<EditText>(R.id.ct_input).setText(text)
            chat.findViewById<View>(R.id.ct_send).performClick()
        }
    }

    @After
    fun signOut() {
        // Runs after every test, so the next test's signIn starts from a stopped
        // ConnectionManager. The final idle runs whatever the logout posted to the main thread.
        ConnectionManager.stop()
        ConnectionManager.logout()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives the unread count of the C2C conversation with peer, as seen by whichever account is
     * signed into the IM at that moment.
     */
    private fun unread(peer: String) = ConversationItem(TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer)).unreadCount

    @Test
    fun aTextSentInTheChatIsShownAndArrivesUnreadAtThePeer() {
        val receiverPhone = register()
        // The receiver is only logged in to obtain its id. The IM session belongs to the sender,
        // who signs in last.
        val receiver = logIn(receiverPhone, "123456").id
        val sender = signIn(register())

        val chat = openChat(receiver)
        typeAndSend(chat, "你好，在吗")
        awaitUntil { "你好，在吗" in shownTexts(chat) }
        // After a send, the input box must be empty.
        assertEquals("", chat.findViewById<EditText>(R.id.ct_input).text.toString())

        // the receiver signs in on the same IM: the message waits there, unread
        signIn(receiverPhone)
        // Signing in the receiver replaces the sender's IM session. Exactly one unread message
        // from the sender must be waiting.
        assertEquals(1, unread(sender))
        // The latest message with the sender is fetched through a TestObserver. The first message
        // of the first emitted list must display the sent text.
        val latest = ChatManager.getMessages(TIMManager.getInstance().getConversation(TIMConversationType.C2C, sender), null, 1).test()
        awaitUntil { latest.valueCount() > 0 }
        assertEquals("你好，在吗", MessageFactory.create(latest.values()[0][0])?.displayText)
    }

    @Test
    fun aReceivedMessageIsShownWhenTheChatOpensAndIsThenRead() {
        val receiverPhone = register()
        val receiver = logIn(receiverPhone, "123456").id
        // the sender writes from their own device
        val sender = signIn(register())
        // The message is sent directly through the SDK as the sender. A send error becomes an
        // AssertionError.
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, receiver)
                .sendMessage(TextMessage("今晚开黑吗").message, object : TIMValueCallBack<TIMMessage> {
                    override fun onSuccess(msg: TIMMessage?) {}
                    override fun onError(code: Int, desc: String?) = throw AssertionError(desc)
                })

        signIn(receiverPhone)
        assertEquals(1, unread(sender))
        val chat = openChat(sender)
        awaitUntil { "今晚开黑吗" in shownTexts(chat) }
        // Opening the chat and showing the message must mark it read, which takes unread from 1 to
        // 0.
        assertEquals(0, unread(sender))
    }

    @Test
    fun theConversationListShowsTheNewestAppMessageBehindAnotherAppsMessage() {
        val receiverPhone = register()
        val receiver = logIn(receiverPhone, "123456").id
        val sender = signIn(register())
        val sent = object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(msg: TIMMessage?) {}
            override fun onError(code: Int, desc: String?) = throw AssertionError(desc)
        }
        val conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, receiver)
        conversation.sendMessage(TextMessage("今晚开黑吗").message, sent)
        // A message holding only a custom element with ext "other" stands for another app's
        // message. It is sent after the text message.
        conversation.sendMessage(TIMMessage().apply { addElement(TIMCustomElem().apply { ext = "other".toByteArray() }) }, sent)

        signIn(receiverPhone)
        var shown: List<ConversationItem>? = null
        // The presenter gets a bare view. createConsumer binds to an Observable that never emits,
        // so lifecycle never ends its subscriptions, and onError fails on any non-null error.
        ChatPresenterImpl(object : ConversationContract.ConversationView {
            override fun <T> createConsumer(): LifecycleTransformer<T> = RxLifecycle.bind(Observable.never<Any>())
            override fun setPresenter(presenter: ConversationContract.ConversationPresenter) {}
            override fun onLoadStart() {}
            override fun onError(failed: Boolean, error: Throwable?) = assertNull(error)
            override fun showConversations(items: List<ConversationItem>) { shown = items }
        }).loadConversations()
        awaitUntil { shown != null }
        // Exactly one conversation, with the sender, is expected. Its summary must be the earlier
        // text message, not the later custom one.
        assertEquals(sender, shown!!.single().conversation.peer)
        assertEquals("今晚开黑吗", shown!!.single().summary)
    }

    @Test
    fun aPickedPictureIsPreviewedThenSentOnOk() {
        val receiver = logIn(register(), "123456").id
        signIn(register())
        val chat = openChat(receiver)
        chat.findViewById<View>(R.id.ct_more_pic).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // the system picker answers with a picture
        val app = RuntimeEnvironment.getApplication()
        val picture = File(app.cacheDir, "cat.png")
        picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picture is written before the picker's request is answered, so the file already
        // exists when the result arrives.
        val picker = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        shadowOf(Looper.getMainLooper()).idle()

        // the picture opens in the preview; OK sends it and closes the preview
        val opened = shadowOf(chat).nextStartedActivity
        // The picked picture must open PreviewActivity, which is built from the queued intent.
        assertEquals(PreviewActivity::class.java.name, opened.component!!.className)
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, opened).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        preview.findViewById<View>(R.id.ok).performClick()
        // OK must finish the preview right away; this is checked without idling.
        assertTrue(preview.isFinishing)

        val sent = ChatManager.getMessages(TIMManager.getInstance().getConversation(TIMConversationType.C2C, receiver), null, 1).test()
        awaitUntil { sent.valueCount() > 0 && sent.values()[0].isNotEmpty() }
        val message = sent.values()[0][0]
        // The latest message to the receiver must have been sent successfully, and its image
        // element must point at the picked file.
        assertEquals(TIMMessageStatus.SendSucc, message.status())
        assertEquals(picture.path, (MessageFactory.create(message) as ImageMessage).imageElem?.path)
    }

    @Test
    fun theVoiceButtonStaysShownInVoiceModeToSwitchBackToText() {
        val receiver = logIn(register(), "123456").id
        signIn(register())
        val chat = openChat(receiver)
        chat.findViewById<View>(R.id.ct_voice).performClick()
        // In voice mode the voice button must stay shown, so the user can switch back to text.
        assertTrue(chat.findViewById<View>(R.id.ct_voice).isShown)
    }

    @Test
    fun thePeerIsFollowedFromTheChatsFollowPanel() {
        val peer = logIn(register(), "123456").id
        signIn(register())
        val chat = openChat(peer)
        // The follow panel may appear only after loading, so the test waits for the view to exist.
        awaitUntil { chat.findViewById<View>(R.id.follow) != null }

        chat.findViewById<View>(R.id.follow).performClick()
        // The click must take the follow view out of the layout at once. The server must then
        // report the peer as followed.
        assertNull(chat.findViewById<View>(R.id.follow))
        awaitUntil { AppComponentHolder.appc.getApi().getUserInfo(peer).blockingFirst().isFollowed }
    }

    @Test
    fun aCommandToCustomerServiceIsAnsweredByTheBotAndNotSent() {
        signIn(register())
        val chat = openChat("10004")   // as MineFragment's customer-service row opens it
        typeAndSend(chat, "/我要去旅行")
        // The bot's reply must show next to the sent command.
        awaitUntil { "你在说什么!  (｡˘•ε•˘｡)  " in shownTexts(chat) }
        assertTrue("/我要去旅行" in shownTexts(chat))

        val stored = ChatManager.getMessages(TIMManager.getInstance().getConversation(TIMConversationType.C2C, "10004"), null, 1).test()
        awaitUntil { stored.valueCount() > 0 }
        // The conversation with "10004" must hold no messages, so the command never went out.
        assertEquals(0, stored.values()[0].size)
    }

    @Test
    fun aMessageArrivingOutsideItsChatIsNotifiedAndTheNotificationOpensTheMineTab() {
        val receiverPhone = register()
        val receiver = logIn(receiverPhone, "123456").id
        val sender = signIn(register())
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, receiver).sendMessage(TextMessage("在吗？").message, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(msg: TIMMessage?) {}
            override fun onError(code: Int, desc: String?) = throw AssertionError(desc)
        })
        signIn(receiverPhone)
        // The notifier is started after the receiver signs in and stopped in finally. It does not
        // keep running into later tests, even when an assertion fails.
        ImNotifier.start()   // as MMServer starts it
        try {
            // the IM hands the new message to the app's listener
            val arrived = ChatManager.getMessages(TIMManager.getInstance().getConversation(TIMConversationType.C2C, sender), null, 1).test()
            awaitUntil { arrived.valueCount() > 0 }
            // The fetched messages are passed to MessageNotifier.onNewMessages by hand.
            MessageNotifier.onNewMessages(arrived.values()[0].toMutableList())

            val app = RuntimeEnvironment.getApplication()
            val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // The test waits for the notification with id 16454. Its title must be the sender's
            // nickname as the server reports it, and its text must be the message.
            awaitUntil { notifications.getNotification(16454) != null }
            val shown = notifications.getNotification(16454)
            assertEquals(AppComponentHolder.appc.getApi().getUserInfo(sender).blockingFirst().nickname, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals("在吗？", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            // The content intent must open MainActivity on the mine tab. The default of -1 makes a
            // missing extra fail.
            val opens = shadowOf(shown.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, opens.component!!.className)
            assertEquals(RoomEnterHelper.tabIndexMine, opens.getIntExtra("tabIndex", -1))
        } finally {
            ImNotifier.stop()
        }
    }
}
