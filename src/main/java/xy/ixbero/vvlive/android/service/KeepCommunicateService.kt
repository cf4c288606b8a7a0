/*
 * Keeps the app in the foreground while a chat room or a live link is active by posting an ongoing
 * notification that matches the action the service is started with. FORE_ROOM builds a chat
 * notification from a Room held in ObjectCache, loading the host's avatar on a computation thread.
 * FORE_LIVE builds a fixed live notification on the calling thread. Both use notification id 25641
 * and channel "25641", so a later call replaces the earlier notification, and tapping either one
 * starts MMServer with its own action. Any other action stops the service, and binding is not
 * supported.
 */
package xy.ixbero.vvlive.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import com.base.ui.util.DensityUtil
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.intentFor
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.enums.Room

class KeepCommunicateService : Service() {


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * A null intent is ignored and the service keeps running; any unrecognised action calls
     * stopSelf.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                "xy.ixbero.android.FORE_ROOM" -> startChatForeground(intent)
                "xy.ixbero.android.FORE_LIVE" -> startLiveForeground(intent)
                else -> stopSelf()
            }
        }
        // The value returned by Service.onStartCommand decides how the system restarts the service
        // if its process is killed.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startLiveForeground(intent: Intent) {
        val channelId = 25641
        val notification = buildLiveNotification()
        startForeground(channelId, notification)
    }

    private fun startChatForeground(intent: Intent) {
        // The Room is read from ObjectCache under the SHOW_CHATROOM key; if the entry is missing
        // or is not a Room, no notification is posted.
        val room = ObjectCache.getInstance().get("xy.ixbero.android.SHOW_CHATROOM") as? Room
        if (room != null) {
            // The notification is built off the main thread because the avatar load blocks on
            // Glide's get(); startForeground is then called from that computation thread.
            Observable.fromCallable {
                buildChatNotification(room)
            }.subscribeOn(Schedulers.computation())
                    .subscribeBy(
                            onNext = {
                                startForeground(25641, it)
                            }
                    )
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only on API 26 and later. Calling createNotificationChannel again with
        // the same id updates the existing channel and does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel id is the notification id written as a string, "25641", which the
            // builders below also use.
            val channel = NotificationChannel(25641.toString(), "正在聊天", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun buildLiveNotification(): Notification {
        createNotificationChannel()
        val builder = NotificationCompat.Builder(this, 25641.toString())
        builder.setContentTitle("正在连线中")
        builder.setContentText("连线中, 点击显示连线界面...")
        builder.setSmallIcon(R.mipmap.ic_notification_app)
        val logo = ContextCompat.getDrawable(this, R.mipmap.ic_launcher)
        // The launcher icon becomes the large icon only if it loads as a BitmapDrawable; any other
        // drawable type leaves the large icon unset.
        if (logo is BitmapDrawable) {
            builder.setLargeIcon(logo.bitmap)
        }
        builder.setWhen(System.currentTimeMillis())
        builder.setOngoing(true)
        val pen = intentFor<MMServer>()
        pen.action = "xy.ixbero.android.SHOW_LIVE"
        // Request code 24235 and the SHOW_LIVE action differ from the chat notification's 15090
        // and SHOW_CHATROOM, so the two PendingIntents stay separate. FLAG_UPDATE_CURRENT lets an
        // existing matching one take the new intent's extras.
        val intent = PendingIntent.getService(this, 24235, pen, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(intent)

        return builder.build()
    }

    private fun buildChatNotification(room: Room): Notification {

        createNotificationChannel()
        val builder = NotificationCompat.Builder(this, 25641.toString())
        builder.setContentTitle("已加入聊天室${room.getDisplayName()}")
        builder.setContentText("点击打开聊天室界面...")
        builder.setSmallIcon(R.mipmap.ic_notification_app)

        var logo: Bitmap? = null
        try {
            // Requests a 48 dp square, circle-cropped bitmap of the host avatar and bypasses
            // Glide's memory cache. get() blocks until the image loads, and any failure is printed
            // and leaves logo null.
            logo = AppComponentHolder.appc.getGlideRequests().asBitmap().load(room.host?.getHeadImageUrl())
                    .skipMemoryCache(true)
                    .circleCrop()
                    .submit(DensityUtil.dp(48), DensityUtil.dp(48))
                    .get()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // When the avatar could not be loaded, the notification falls back to the app launcher
        // icon, again only if that icon is a BitmapDrawable.
        if (logo != null) {
            builder.setLargeIcon(logo)
        } else {

            val app = AppComponentHolder.appc.getContext()
            val def: Drawable? = ContextCompat.getDrawable(app, R.mipmap.ic_launcher)
            if (def is BitmapDrawable) {
                builder.setLargeIcon(def.bitmap)
            }
        }

        builder.setWhen(System.currentTimeMillis())
        builder.setOngoing(true)
        val pen = intentFor<MMServer>()
        pen.action = "xy.ixbero.android.SHOW_CHATROOM"
        val intent = PendingIntent.getService(this, 15090, pen, PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setContentIntent(intent)
        return builder.build()
    }

    companion object {


    }


}
