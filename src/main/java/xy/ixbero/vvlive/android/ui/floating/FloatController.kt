/*
 * Drives the chat-room float button for one Activity from bus events between start and stop. start
 * subscribes to RoomNoticeHolder and RoomRankHolder on the main thread, then immediately shows the
 * button for the current room. A notice sets the event's room and calls show, which re-adds the
 * view only if it is detached. A rank event clears the room and only re-runs onShow. stop disposes
 * the subscription and hides the button.
 */
package xy.ixbero.vvlive.android.ui.floating

import android.app.Activity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Predicate
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.disposeIfNotDisposed
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.model.RoomNoticeHolder
import xy.ixbero.vvlive.android.model.RoomRankHolder
import xy.ixbero.vvlive.android.ui.chating.ChatRoomManager

class FloatController(val activity: Activity) : Startable {

    /**
     * Holds the bus subscription from start to stop; it is null while stopped.
     */
    private var disposable: CompositeDisposable? = null

    private val liveFloater: FloatWinManager by lazy {
        FloatWinManager(
            activity,
            LiveFloatIndicator(activity)
        )
    }

    private val roomFloater: FloatWinManager by lazy {
        FloatWinManager(
            activity,
            ChatRoomFloatIndicator(activity)
        )
    }

    override fun start() {
        // Drops any earlier subscription, so calling start twice still leaves a single listener.
        disposable.disposeIfNotDisposed()
        val disposables = CompositeDisposable()
        disposable = disposables
        RxBus.instance.observe()
            .filter(Predicate<Any> { it is RoomNoticeHolder || it is RoomRankHolder })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { event ->
                when (event) {
                    is RoomNoticeHolder -> {
                        //房间悬浮窗
                        (roomFloater.indicator as ChatRoomFloatIndicator).setRoom(
                            event.room
                        )
                        roomFloater.show()
                    }
                    is RoomRankHolder -> {
                        //清除房间信息后刷新
                        (roomFloater.indicator as ChatRoomFloatIndicator).setRoom(
                            null
                        )
                        // refresh only calls onShow, so the view keeps its place and switches to
                        // the user avatar and mic animation.
                        roomFloater.refresh()
                    }
                }
            }
            .addTo(disposables)

        // Sets the initial state without waiting for an event: the current room, or null when
        // there is none.
        val room = ChatRoomManager.getCurrentRoom()
        (roomFloater.indicator as ChatRoomFloatIndicator).setRoom(room)
        roomFloater.show()

    }

    override fun stop() {
        disposable?.let {
            it.dispose()
            it.clear()
            disposable = null
        }
        roomFloater.hide()
    }
}
