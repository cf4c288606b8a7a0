/*
 * Feeds each TIMMessage that MessageNotifier reports into a serialized subject, then filters,
 * converts and shows it as a notification on a computation thread. The pipeline is built once in
 * init and lasts as long as the object; start and stop only attach or detach the observer that
 * feeds it. Messages from system peers use a title from PeerClassifier, and other messages wait
 * for UserCache to load the sender's nickname. currentPeer is set from outside and cleared by
 * clearCurrentPeer; while the chat screen is resumed, it hides notifications for that
 * conversation. Chat notifications share one id, so each new one replaces the last, and
 * cancelNotification removes it.
 */
package xy.ixbero.vvlive.android.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import com.tencent.TIMMessage
import io.reactivex.BackpressureStrategy
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Observable
import java.util.Observer
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.im.ChatManager
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.chat.message.MessageFactory
import xy.ixbero.android.message.observer.MessageNotifier
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.im.PeerClassifier
import xy.ixbero.vvlive.android.user.UserCache

/**
 * Turns incoming chat messages into system notifications while registered between start and
 * stop.
 */
object ImNotifier : Startable {

    /**
     * Serialized so that update calls arriving on different threads do not overlap their onNext
     * calls.
     */
    private val messageSubject = PublishSubject.create<TIMMessage>().toSerialized()

    private val appStatus = AppComponentHolder.appc.getAppStatus()

    /**
     * Its isAlwaysOn flag decides whether messages from the single hard-coded peer in the filter
     * are shown.
     */
    private val peerState = TalentSwitchHelper()

    /**
     * Holds the peer whose conversation is open; the filter compares it with each message's peer.
     */
    var currentPeer = ""

    override fun start() {
        MessageNotifier.addObserver(messageObserver)
    }

    override fun stop() {
        MessageNotifier.deleteObserver(messageObserver)
    }

    /**
     * Clears only on a matching id, so a late leave from an earlier conversation cannot wipe a
     * newer currentPeer.
     */
    fun clearCurrentPeer(leaveId: String) {
        if (currentPeer == leaveId) {
            currentPeer = ""
        }
    }

    init {
        // LATEST keeps only the newest waiting message when the consumer lags, so a burst can
        // produce fewer notifications than messages.
        messageSubject.toFlowable(BackpressureStrategy.LATEST).observeOn(Schedulers.computation())
            .filter(Predicate<TIMMessage> { msg ->
                if (!msg.isSelf && ChatManager.isAppMessage(msg)) {
                    // Messages from notify peers never reach the inner checks; they drop through
                    // to the final false, as do own messages and non-app messages.
                    val notifyPeer = PeerClassifier.isNotifyPeer(msg.conversation.peer)
                    if (!notifyPeer) {
                        // no notification for the conversation that is currently open
                        if (appStatus.isChatResumed && currentPeer == msg.conversation.peer) {
                            return@Predicate false
                        }
                        // Example: a message from that peer passes when isAlwaysOn is true and is
                        // dropped when it is false.
                        if (!peerState.isAlwaysOn && "10002" == msg.conversation.peer) {
                            return@Predicate false
                        }
                        return@Predicate true
                    }
                }
                false
            })
            .map(Function<TIMMessage, ChatMessage> { MessageFactory.create(it) })
            .subscribeBy { dispatchMessage(it) }
    }

    /**
     * System peers are shown at once; for any other peer the notification appears only after
     * UserCache emits the user.
     */
    private fun dispatchMessage(message: ChatMessage) {
        if (PeerClassifier.isSystemPeer(message.getPeer())) {
            showChatNotification(PeerClassifier.getPeerTitle(message.getPeer()), message)
        } else {
            UserCache.loadUser(message.getPeer()).subscribeBy {
                showChatNotification(it.nickname, message)
            }
        }
    }

    private fun showChatNotification(title: String, message: ChatMessage) {
        val mContext = AppComponentHolder.appc.getApp()
        val notificationManager = mContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val nfIntent = Intent(mContext, MainActivity::class.java)
        nfIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // The extra tells MainActivity which tab to open when the notification is tapped.
        nfIntent.putExtra("tabIndex", RoomEnterHelper.tabIndexMine)
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and refreshes its
        // extras rather than making a second one.
        val pendingIntent = PendingIntent.getActivity(mContext, 16454,
                nfIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val text = message.displayText
        val builder = NotificationCompat.Builder(mContext)
        builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setTicker("$title:$text")
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_notification_msg)
        val notification = builder.build()
        // Auto-cancel removes the notification once it is tapped.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        // Reusing id 16454 replaces any earlier chat notification, so only the latest message
        // shows.
        notificationManager.notify(16454, notification)
    }

    /**
     * Uses its own id 30332 so it neither replaces nor is removed by chat notifications, and its
     * intent carries no tab extra.
     */
    fun showNotification(ticker: String, title: String, message: String) {
        val mContext = AppComponentHolder.appc.getApp()
        val notificationManager = mContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val nfIntent = Intent(mContext, MainActivity::class.java)
        nfIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(mContext, 30332,
                nfIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(mContext)
        builder.setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_notification_msg)
        val notification = builder.build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notificationManager.notify(30332, notification)
    }

    fun cancelNotification() {
        val notificationManager = AppComponentHolder.appc.getApp()
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes only the chat notification; one posted by showNotification stays.
        notificationManager.cancel(16454)
    }

    /**
     * Ignores updates from any other Observable and any argument that is not a TIMMessage.
     */
    private val messageObserver : Observer = object : Observer {
        override fun update(o: Observable, arg: Any?) {
            if (o is MessageNotifier && arg is TIMMessage) {
                messageSubject.onNext(arg)
            }
        }
    }
}
