/*
 * Drives the chat room list screen: it loads cursor-paged room lists into the view, checks
 * passcodes, and opens ChatRoomActivity for a chosen or random room. start subscribes to room
 * switch and exit events on RxBus and registers with ChatRoomManager, and stop undoes both. Each
 * page passes through roomListStore into the roomStore pager, and its rooms go to the view.
 * Entering a room while ChatRoomManager holds a different one stores it as pending; the activity
 * opens once onRoomDetached reports that the old room is gone.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import org.jetbrains.anko.intentFor
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.CursorPage
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.auth.PagerConsumer
import xy.ixbero.vvlive.android.auth.RoomRepository
import xy.ixbero.vvlive.android.model.RoomExitHolder
import xy.ixbero.vvlive.android.model.RoomSwitchHolder
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.user.UserManager
import kotlin.math.abs

class RoomListPresenterImpl(val view: RoomListContract.RoomListView) : RoomListContract.RoomListPresenter, ChatRoomManager.RoomChangeListener {


    private val api = AppComponentHolder.appc.getApi()
    private val apiProxy = RoomRepository(api)
    /**
     * Created in start and disposed and nulled in stop, so it is null while the presenter is
     * stopped.
     */
    private var disposables: CompositeDisposable? = null
    /**
     * The in-flight page request; isLoading counts it as running only while it is not disposed.
     */
    private var loadingDisposable: Disposable? = null
    private val roomStore = Pager()
    /**
     * Every fetched page is handed to the pager through this consumer before its rooms reach the
     * view.
     */
    private val roomListStore = PagerConsumer(roomStore)
    /**
     * Zero until the first load, so isStale is true before anything is loaded.
     */
    private var lastRefreshMillis: Long = 0

    /**
     * The room waiting for the currently held room to detach; startChatRoomActivity clears it
     * together with pendingPasscode.
     */
    private var pendingRoom: Room? = null

    private var pendingPasscode: String? = null

    init {
        view.setPresenter(this)
    }

    override fun start() {
        val d = CompositeDisposable().also { disposables = it }
        // Each RoomSwitchHolder or RoomExitHolder on the bus triggers a full refresh on the main
        // thread.
        RxBus.instance.observe()
                .filter(RoomEventFilter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { loadRooms(true) })
                .addTo(d)
        ChatRoomManager.setListener(this)
    }

    override fun stop() {
        ChatRoomManager.setListener(null)
        // Cancels an unfinished page load so it cannot reach the view after stop.
        loadingDisposable?.dispose()
        disposables?.let {
            it.dispose()
            it.clear()
            disposables = null
        }
    }

    // true once the last load is at least five minutes old
    override fun isStale(): Boolean {
        // With abs, a clock set back by five minutes or more also counts as stale.
        return abs(System.currentTimeMillis() - lastRefreshMillis) >= 1000 * 60 * 5
    }

    override fun loadRooms(refresh: Boolean) {
        // Skips both refreshes and load-more calls while a request is running.
        if (isLoading()) {
            return
        }

        // Stamped before the request is sent, so isStale measures from the last attempt, whether
        // or not it succeeded.
        lastRefreshMillis = System.currentTimeMillis()

        if (refresh) {
            // Restarting the pager makes the request below fetch from the first page.
            roomStore.restart()
        }

        val p = roomStore.cursorIfPresent
        if (roomStore.canLoadMore()) {
            // A null data field in a page gives an empty list; onNext passes refresh through so
            // the view can replace or append, then clears the error state.
            loadingDisposable = api.getChatroomList(p)
                    .doOnNext { roomListStore.accept(it) }
                    .map(RoomListExtractor)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { loadingDisposable = null }
                    .subscribeBy(onStart = {
                        view.onLoadStart()
                    }, onError = { showLoadError(it) }, onNext = {
                        view.showRooms(it, refresh)
                        view.onError(false, null)
                    })
        }
    }

    private fun showLoadError(e: Throwable) {
        val err = when {
            e is ApiException -> e
            // A plain Exception is wrapped in an ApiException when ApiError can read an error from
            // it; otherwise the original throwable is reported.
            e is Exception -> ApiError.fromException(e)?.let { ApiException(it, e) } ?: e
            else -> e
        }
        view.onError(true, err)
    }

    override fun isLoading(): Boolean {
        return loadingDisposable?.let { !it.isDisposed } ?: false
    }

    private fun retryPendingEntry(room: Room) {
        view.hideLoading()
        pendingRoom?.apply { startChatRoomActivity(this, pendingPasscode) }
    }

    override fun isInOtherRoom(room: Room) = ChatRoomManager.isAvailable() && !ChatRoomManager.isSameRoom(room)

    override fun enterRoom(room: Room, passcode: String?) {
        // Same condition as isInOtherRoom.
        if (ChatRoomManager.isAvailable() && !ChatRoomManager.isSameRoom(room)) {
            // the room is entered once the current one is detached
            view.showLoading()
            pendingPasscode = passcode
            pendingRoom = room
            // Entry finishes in onRoomDetached, which calls retryPendingEntry.
            ChatRoomManager.resumeRoom()
        } else {
            startChatRoomActivity(room, passcode)
        }
    }

    private fun startChatRoomActivity(room: Room, passcode: String?) {
        // Cleared first, so a later detach does not open this room a second time.
        pendingRoom = null
        pendingPasscode = null
        ChatRoomManager.tryResume()
        val context = view.getContext() ?: AppComponentHolder.appc.getContext()
        // The dialog is skipped when a passcode is given, when the current user is the host, or
        // when this room is already the held one.
        if (room.isLocked() && (passcode.isNullOrEmpty() && room.host != UserManager.instance.user && !ChatRoomManager.isSameRoom(room))) {
            view.showPasscodeDialog(room)
        } else {
            // The room and any passcode reach ChatRoomActivity through ObjectCache, not through
            // the intent.
            ObjectCache.getInstance().put("chatRoom", room)
            passcode?.let { ObjectCache.getInstance().put("chatRoomPss", it) }
            val intent = context.intentFor<ChatRoomActivity>()
            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from the application
            // context.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onRoomAttached(room: Room) {
    }

    override fun onRoomDetached(room: Room) {
        retryPendingEntry(room)
    }

    override fun checkPasscode(room: Room, passcode: String) {
        // The callbacks show the checking state, report the error, and report success with a null
        // error, in that order.
        apiProxy.enterRoom(room.id, passcode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy({ view.showPasscodeChecking() }, { showPasscodeError(room, passcode, it) },
                {
                    view.showPasscodeResult(room, passcode, null)
                })
    }

    private fun showPasscodeError(room: Room, pwd: String, e: Throwable) {
        val err = when {
            e is ApiException -> e
            e is Exception -> ApiError.fromException(e)?.let { ApiException(it, e) } ?: e
            else -> e
        }
        view.showPasscodeResult(room, pwd, err)
    }

    override fun enterRandomRoom() {
        // On a 404 a toast is shown, with the server message appended when the error is an
        // ApiException; other errors only hide the loading state. A matched room is entered with
        // no passcode, so a locked room brings up the passcode dialog.
        api.getRandomChatroom()
                .compose(view.createConsumer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onStart = { view.showLoading() }, onError = {
                    val err = if (it is ApiException) {
                        it
                    } else if (it is Exception) {
                        ApiError.fromException(it)?.let { error -> ApiException(error, it) } ?: it
                    } else {
                        it
                    }
                    if (ErrorMessages.getCode(err) == 404) {
                        view.getContext()?.let { c ->
                            if (err is ApiException) {
                                Toast.makeText(c, "未匹配到合适房间, 请稍后再试 ${err.error.msg}", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(c, "未匹配到合适房间, 请稍后再试", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    view.hideLoading()
                }, onNext = {
                    view.hideLoading()
                    enterRoom(it, null)
                    StatTracker.trackRandomRoomSuccess(it.id)
                })
    }

    private object RoomListExtractor : Function<CursorPage<Room>, List<Room>> {
        override fun apply(it: CursorPage<Room>): List<Room> = it.data?.toMutableList() ?: ArrayList()
    }

    private object RoomEventFilter : Predicate<Any> {
        /**
         * Only these two event types cause a reload; every other bus event is dropped.
         */
        override fun test(it: Any) = it is RoomSwitchHolder || it is RoomExitHolder
    }
}
