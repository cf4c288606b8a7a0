/*
 * A started service whose lifetime drives ConnectionManager, LiveCallManager and ImNotifier:
 * onCreate starts them and onDestroy stops them. While it runs, two bus subscriptions start or
 * stop KeepCommunicateService, tagged with a live or room action, as the live and room events
 * arrive. onStartCommand opens the chat room or live screen according to the intent's action.
 * onCreate reads AppComponentHolder.appc, so the component holder must be initialized before this
 * service is created.
 */
package xy.ixbero.vvlive.android.service

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.model.LiveForegroundStartEvent
import xy.ixbero.vvlive.android.model.LiveForegroundStopEvent
import xy.ixbero.vvlive.android.model.RoomNoticeHolder
import xy.ixbero.vvlive.android.model.RoomRankHolder
import xy.ixbero.vvlive.android.ui.chating.RoomStateManager
import xy.ixbero.vvlive.android.user.UserManager

class MMServer : Service() {

    private var disposables: CompositeDisposable? = null

    /**
     * Returning null means clients cannot bind; the service is only started and stopped.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Logger.isLogEnabled())
            Logger.getDefault().debug("Server start")

        val userManager: UserManager = UserManager.instance
        userManager.user

        ConnectionManager.start()
        LiveCallManager.start()
        ImNotifier.start()

        // Both subscriptions below go into this container, which onDestroy disposes and sets back
        // to null.
        if (disposables == null)
            disposables = CompositeDisposable()

        // 自动同步 live 前景服务的开关与生命周期.
        RxBus.instance.observe()
            .filter { it is LiveForegroundStartEvent || it is LiveForegroundStopEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                if (it is LiveForegroundStartEvent) {
                    val intent = Intent(this, KeepCommunicateService::class.java)
                    intent.action = "xy.ixbero.android.FORE_LIVE"
                    // From Android O a service started while the app may be in the background must
                    // use startForegroundService, and that service then has to call
                    // startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(intent)
                    else startService(intent)
                } else if (it is LiveForegroundStopEvent) {
                    val intent = Intent(this, KeepCommunicateService::class.java)
                    intent.action = "xy.ixbero.android.FORE_LIVE"
                    // stopService matches by component, so this stops KeepCommunicateService
                    // whichever action started it; the room branch below behaves the same way.
                    stopService(intent)
                }
            })
            .addTo(disposables!!)

        // 自动同步 room 前景服务的开关与生命周期.
        RxBus.instance.observe()
            .filter { it is RoomNoticeHolder || it is RoomRankHolder }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                if (it is RoomNoticeHolder) {
                    val intent = Intent(this, KeepCommunicateService::class.java)
                    intent.action = "xy.ixbero.android.FORE_ROOM"
                    ObjectCache.getInstance().put("xy.ixbero.android.SHOW_CHATROOM", it.room)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(intent)
                    else startService(intent)
                } else if (it is RoomRankHolder) {
                    val intent = Intent(this, KeepCommunicateService::class.java)
                    intent.action = "xy.ixbero.android.FORE_ROOM"
                    stopService(intent)
                }
            })
            .addTo(disposables!!)

        // Runs after the subscriptions are in place and needs the initialized component.
        AppComponentHolder.appc.getStatReporter().initMta()

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "xy.ixbero.android.SHOW_CHATROOM" -> RoomStateManager.launchChatRoomActivity()
            "xy.ixbero.android.SHOW_LIVE" -> LiveCallManager.openLiveActivity()
        }

        // An intent with no action or any other action does nothing, and the base class's default
        // restart mode is returned.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (Logger.isLogEnabled())
            Logger.getDefault().debug("Server Destroy ")
        ConnectionManager.stop()
        LiveCallManager.stop()
        ImNotifier.stop()

        // After disposal the field is reset to null, so a later onCreate builds a fresh container.
        disposables?.apply {
            dispose()
            clear()
            disposables = null
        }
    }

    companion object

}
