/*
 * Runs one chat room screen: it joins a room as guest or opens it as host, keeps the room snapshot
 * and a sequence number current, and manages the user's seat and mic through micHelper. Joining
 * goes REST room call, then IM chat group, then live room SDK, then group-id binding. Every
 * seq-carrying API reply and group push goes through updateSeq; a gap triggers refreshRoomInfo,
 * whose result flows back through onRoomInfo and updateRoom. Pushed IM messages arrive through the
 * java.util.Observer update callback and are routed by payloadType. setup must run before start,
 * and stop undoes start and tears the room down once through quit.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.os.Handler
import com.tencent.TIMConversationType
import com.tencent.TIMCustomElem
import com.tencent.TIMManager
import com.tencent.TIMMessage
import com.tencent.ilivesdk.ILiveMemStatusLisenter
import com.tencent.ilivesdk.core.ILiveRoomManager
import com.tencent.ilivesdk.core.ILiveRoomOption
import com.tencent.livesdk.ILVLiveRoomOption
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import app.json.JsonUtils as GsonQuick
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.util.Logger
import xy.ixbero.android.im.data.model.GroupCommands
import xy.ixbero.android.message.model.TimMessageWrapper as GroupMessage
import xy.ixbero.android.message.model.MessagePayload as GroupPayload
import xy.ixbero.android.message.model.BaseMessage as Seq
import xy.ixbero.android.message.model.TextBody as ShoutPayload
import xy.ixbero.android.message.model.SenderTextBody as UserPayload
import xy.ixbero.android.message.observer.GroupChangeObservable as MessageCenter
import xy.ixbero.android.im.ChatManager
import xy.ixbero.android.im.LiveRoomController
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.RoomRepository as ApiProxy
import xy.ixbero.vvlive.android.util.ErrorCodeException as ServerException
import xy.ixbero.vvlive.android.model.RoomExitHolder as RoomClosedEvent
import xy.ixbero.vvlive.android.model.RoomStateHolder as RoomInfoUpdatedEvent
import xy.ixbero.vvlive.android.model.RoomMsgHolder as RoomMuteChangedEvent
import xy.ixbero.vvlive.android.model.RoomSwitchHolder as RoomOpenedEvent
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.model2.Banner as Widget
import xy.ixbero.vvlive.android.enums.Room as ChatRoom
import xy.ixbero.vvlive.android.model.chat.MuteEntry
import xy.ixbero.vvlive.android.model.chat.MuteNotice
import xy.ixbero.vvlive.android.enums.MotionInfo as Promotion
import xy.ixbero.vvlive.android.enums.Seat
import xy.ixbero.vvlive.android.enums.Mic as SeatInfo
import xy.ixbero.vvlive.android.enums.MicInfo as SeatResult
import xy.ixbero.vvlive.android.enums.ShareInfo
import xy.ixbero.vvlive.android.face.cache.WebpConfig as FaceAnim
import xy.ixbero.vvlive.android.gift.model.GiftMessage as GiftMotion
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.NoCrashCaughtException
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.view.chat.SeatView
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Observer
import java.util.Observable as JObservable
import java.util.concurrent.TimeUnit

class ChatRoomPresenter2(
    val view: ChatRoomContract.ChatRoomView
) : Observer, ChatRoomContract.ChatPresenter {

    /**
     * Last accepted sequence holder, read by getSeq() for every seq-stamped request; only
     * updateSeq and updateRoom replace it.
     */
    private var currentSeq: Seq = ChatContract.stateHolder
    /**
     * Latest room snapshot; replaced as a whole by updateRoom, while setPasscode and applyMute
     * change it in place.
     */
    private var room: ChatRoom = ChatContract.defaultRoomState
    private val api = AppComponentHolder.appc.getApi()
    private val apiProxy = ApiProxy(api)
    /**
     * One retry transformer, built on first use and shared by every request that composes
     * bindSeqErrorHandler; its generator is seqRefreshOb, so each time it calls the generator the
     * room info is refetched and applied through onRoomInfo.
     */
    private val seqErrorTransformLazy = lazy { RetryWithGenerator<Any> { seqRefreshOb() } }

    /**
     * Created in start only when a current user exists; stop disposes it and sets it back to null,
     * so a second stop does nothing.
     */
    private var disposables: CompositeDisposable? = null
    /**
     * Set once inside quit under the object lock; after that, further quit calls do nothing.
     */
    private var exited = false
    /**
     * True after the SDK disconnect callback and false again after a successful join or open;
     * onJoinError passes it to the view.
     */
    private var disconnected = false
    /**
     * Set on join failure and on disconnect; while true, a guest's quit skips the leaveChatroom
     * request.
     */
    private var roomClosed = false
    /**
     * One-shot flag set by payload type 3 and consumed by the next onRoomInfo.
     */
    private var needsRefresh = false
    private var password: String? = null
    /**
     * Fed by onUserEnter; start subscribes to it twice, once for the enter banner and once to
     * trigger room refreshes. Being a BehaviorSubject, it replays the last user to each new
     * subscriber.
     */
    private val joinRoomMessage = BehaviorSubject.create<User>()

    /**
     * Non-null while a room info request is in flight; refreshRoomInfo uses it to drop duplicate
     * calls, and doFinally clears it.
     */
    private var roomInfoDisposable: Disposable? = null
    /**
     * Guards dropMic so only one drop request runs at a time.
     */
    private var micDisposable: Disposable? = null
    /**
     * refreshMicQueue disposes the previous queue request through this field before starting a new
     * one.
     */
    private var micQueueDisposable: Disposable? = null
    private var widgetDisposable: Disposable? = null
    /**
     * Filled by the first successful share() and reused on later shares.
     */
    private var shareInfo: ShareInfo? = null
    /**
     * Mutable list from loadWidgets; payload type 61 patches it in place. While it is null, a 61
     * push reloads the whole list.
     */
    private var widgets: MutableList<Widget>? = null
    private val handler: Handler = AppComponentHolder.appc.getMainHandler()
    /**
     * Reconnect job on the main handler. schedule() removes any pending copy before posting with a
     * 5000 ms delay, so three disconnects within 5 s produce one reconnect, 5 s after the last
     * one. joinRoom and stop cancel it so a pending reconnect cannot race a join.
     */
    private val refreshTask = object : Runnable {
        override fun run() {
            handler.removeCallbacks(this)
            this@ChatRoomPresenter2.reconnect()
        }

        fun schedule() {
            handler.removeCallbacks(this)
            handler.postDelayed(this, 5000L)
        }

        fun cancel() {
            handler.removeCallbacks(this)
        }
    }
    /**
     * Owns the user's active mic, queue position, saved mic state and audio session. It is built
     * with both the view and this presenter.
     */
    private val micHelper = MicAudioManager(view, this)

    /**
     * Posted on return to foreground by onAppStateChanged and removed when going to background.
     */
    private val heartbeatTask = HeartbeatTask()

    /**
     * Synchronized so the room and seq swap together. A room whose seq is -1 replaces the snapshot
     * but leaves currentSeq alone. checkMissing is false, so a snapshot that jumps ahead is
     * accepted instead of triggering yet another refresh that would come back here.
     */
    @Synchronized
    private fun updateRoom(room: ChatRoom) {
        this.room = room
        if (room.seq != -1) updateSeq(room, checkMissing = false)
    }

    override fun getSeq(): Int = currentSeq.seq

    fun currentRoom(): ChatRoom = room

    override fun getRoom(): ChatRoom = room

    /**
     * 更新 seq
     *
     * @return 如果 seq 被忽略，即 seq 旧于 current seq，返回 false
     */
    private fun updateSeq(seq: Seq, checkMissing: Boolean): Boolean {
        // Example with current seq 5. Incoming 7 with checkMissing: that is a gap, so the room is
        // refetched, false is returned and seq stays 5. Incoming 6 is accepted. Incoming 5 is also
        // accepted, because equal counts. Incoming 4 is ignored. Callers that ignore the result
        // still rely on the refresh side effect.
        val currentSeq = this.currentSeq.seq
        return if (checkMissing && seq.seq > currentSeq + 1) {
            refreshRoomInfo()
            false
        } else if (seq.seq >= currentSeq) {
            this.currentSeq = seq
            if (Logger.isLogEnabled()) Logger.getDefault().debug("seq updated: ${seq.seq} [${seq.javaClass.simpleName}]")
            true
        } else {
            false
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> bindSeqErrorHandler(): RetryWithGenerator<T> {
        // The cast is unchecked because a single lazily built instance serves every element type
        // the request chains use.
        return seqErrorTransform() as RetryWithGenerator<T>
    }

    override fun setup(room: ChatRoom, password: String?) {
        // Only stores state; nothing is fetched or joined until start().
        this.password = password
        updateRoom(room)
    }

    override fun start() {
        // Registers with the room manager and the message center first, so pushes are handled from
        // the first moment, then shows the cached room before any network call.
        ChatRoomManager.attach(this)

        MessageCenter.addObserver(this)
        view.showRoomInfo(room)
        // room.id is a string here; toInt() throws if it is not numeric.
        val roomIdInt = room.id.toInt()
        // If the SDK is already in this same room (for example after minimizing), only the room
        // info is refreshed and start returns early. No join runs, and no disposables are created.
        if (LiveRoomController.isLoggedIn()) {
            // 已经登录
            if (roomIdInt == ILiveRoomManager.getInstance().roomId) {
                // 已经在房间内
                refreshRoomInfo()
                return
            }

            // A different room is left fire-and-forget; the join below does not wait for this to
            // complete.
            LiveRoomController.quitRoom().subscribeBy(onComplete = { })
        }

        // Without a current user nothing is joined. The host always joins directly; a locked room
        // either asks for the passcode or uses the one from setup.
        UserManager.instance.user?.let { currentUid ->
            when {
                currentUid == room.host -> joinRoom(null)
                room.isLocked() -> {
                    // Leaves the IM group before the passcode flow, so the later join enters the
                    // group anew.
                    quitAVGroup()
                    if (password.isNullOrEmpty()) view.showPasscodeInput() else joinRoom(password)
                }
                else -> joinRoom(null)
            }
            // add join room message
            val composite = CompositeDisposable()
            // Both enter-message subscriptions go into this composite, so stop ends them together.
            disposables = composite
            // throttleFirst keeps the first user in each 2 s window. Entries at 0 s, 0.5 s, 1.9 s
            // and 2.1 s show only the first and the last.
            joinRoomMessage.toFlowable(BackpressureStrategy.LATEST)
                .throttleFirst(2L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { view.showUserEnter(it) }).addTo(composite)

            // Each user entry triggers refreshRoomInfo, whose in-flight guard absorbs bursts. If
            // no entry arrives for 10 s, timeout errors the stream and this subscription ends.
            joinRoomMessage.toFlowable(BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.computation())
                .timeout(10L, TimeUnit.SECONDS)
                .subscribeBy(onNext = {
                    refreshRoomInfo()
                }).addTo(composite)
        }
    }

    private fun quitAVGroup() {
        // Fire-and-forget; the result is ignored.
        ChatManager.quitGroup(room.id.toInt())
            .subscribeBy(onNext = { })
    }

    override fun stop() {
        // Teardown order matters: the presenter stops receiving pushes before quit(false) leaves
        // without finishing the view. Then the subscriptions are disposed and any pending
        // reconnect is cancelled.
        ChatRoomManager.detach()
        MessageCenter.deleteObserver(this)
        quit(false)
        disposables?.let {
            it.dispose()
            it.clear()
            disposables = null
        }
        refreshTask.cancel()
    }

    /**
     * Compares the current user object with room.host using equals; isManager and the role choices
     * all depend on it.
     */
    override fun isHost(): Boolean = UserManager.instance.user == room.host

    fun joinRoom(password: String?) {
        // Stores the password so a later reconnect() rejoins with the same passcode; the pending
        // reconnect is cancelled to avoid a double join.
        this.password = password

        refreshTask.cancel()

        if (!isHost()) {
            joinAsGuest(password)
        } else {
            openAsHost(password)
        }
    }

    override fun onUserEnter(user: User) {
        // Only feeds the subject; throttling and refresh happen in the subscriptions made by
        // start.
        joinRoomMessage.onNext(user)
    }

    override fun reconnect() {
        // Called by refreshTask 5 s after a disconnect, and possibly from the view.
        StatTracker.trackRoomStateReconnect("req")

        joinRoom(password)
    }

    /* 进入房间 */
    private fun joinAsGuest(password: String?) {
        // Guest flow: fetch the room with the password and apply it, then join the IM chat room. A
        // ServerException with either of the two listed codes counts as joined, and the chain goes
        // on with roomId. Next the live room is joined as Guest with camera and mic off, and the
        // IM group id is bound. Any failure in the chain ends in onJoinError.
        val roomId = room.id
        apiProxy.getRoom(roomId, password)
            .compose(view.createConsumer())
            .compose(bindSeqErrorHandler<ChatRoom>())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { joined ->
                updateRoom(joined)
                ChatManager.joinChatRoom(roomId.toInt())
                    .onErrorResumeNext(Function<Throwable, ObservableSource<out String>> { e ->
                        if (e is ServerException && (e.code == 10013 || e.code == 10025)) {
                            Observable.just(roomId)
                        } else {
                            Observable.error(e)
                        }
                    })
                    .flatMap {
                        // The host id is the option's identifier, or an empty string when the room
                        // has no host.
                        val option = ILVLiveRoomOption(joined.host?.id ?: "")
                            .autoCamera(false)
                            .controlRole("Guest")
                            .authBits(170L)
                            .videoRecvMode(1)
                            .autoMic(false)
                        option.videoRecvMode(0)
                        // One listener serves both member updates and disconnects. It holds the
                        // presenter weakly, so the SDK does not keep it alive.
                        val listener = ConnectionListener(this)
                        option.setRoomMemberStatusLisenter(listener)
                        option.roomDisconnectListener(listener)
                        option.imsupport(false)
                        // Binding the group id on success is what later lets getGroupId,
                        // sendMessage and disableGroupStorage find this room's conversation.
                        Observable.create(LiveRoomController.JoinRoomEmitter(joined.id.toInt(), option))
                            .doOnNext { ILiveRoomManager.getInstance().bindIMGroupId(roomId) }
                    }
            }
            .subscribeBy(
                onStart = { view.showLoading() },
                onNext = {
                    onJoinSuccess()
                },
                onError = ::onJoinError
            )
    }

    /**
     * Host flow: create the IM chat room. If creation fails with one of the two listed codes, join
     * it instead, and if that join fails with the same codes, go on anyway. Then the live room is
     * created as RoomHost, the group id is bound, and the opened room is fetched again so the
     * snapshot reflects the live state.
     */
    private fun openAsHost(password: String?) {
        // 开始直播
        val roomId = room.id
        // An already active room is reused as is; otherwise a new one is opened on the server
        // first.
        if (room.active) {
            Observable.just(room)
        } else {
            // A blank or whitespace-only name is sent as null rather than an empty title.
            val title = room.name.trim()
            api.openChatroom(if (title.isEmpty()) null else title, room.roomType.toString())
        }.compose(view.createConsumer())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { opened ->
                updateRoom(opened)
                ChatManager.createChatRoom(roomId.toInt())
                    .onErrorResumeNext(Function<Throwable, ObservableSource<out String>> { e ->
                        if (e is ServerException && (e.code == 10013 || e.code == 10025)) {
                            ChatManager.joinChatRoom(roomId.toInt())
                                .onErrorResumeNext(Function<Throwable, ObservableSource<out String>> { e2 ->
                                    if (e2 is ServerException && (e2.code == 10013 || e2.code == 10025)) {
                                        Observable.just(roomId)
                                    } else {
                                        Observable.error(e2)
                                    }
                                })
                        } else {
                            Observable.error(e)
                        }
                    })
                    .flatMap {
                        val option = ILVLiveRoomOption(opened.host?.id ?: "")
                            .controlRole("RoomHost")
                            .authBits(-1L)
                            .cameraId(0)
                            .videoRecvMode(1)
                        option.videoRecvMode(0)
                        option.authBits(15L)
                        val listener = ConnectionListener(this)
                        option.setRoomMemberStatusLisenter(listener)
                        option.roomDisconnectListener(listener)
                        option.imsupport(false)
                        option.autoCamera(false)
                        Observable.create(LiveRoomController.CreateRoomEmitter(roomId.toInt(), option))
                            .doOnNext { ILiveRoomManager.getInstance().bindIMGroupId(roomId) }
                    }
                    .flatMap {
                        // take(1) makes the chain complete after the first snapshot, so
                        // onHostOpened runs once per open.
                        api.getOpenedChatroom(roomId).take(1)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext { openedRoom -> updateRoom(openedRoom) }
                    }
            }
            .subscribeBy(
                onStart = {
                    view.showLoading()
                },
                onNext = {
                    onHostOpened()
                },
                onError = ::onJoinError
            )
    }

    /**
     * Any Exception that is not already an ApiException is mapped through ApiError.fromException
     * and wrapped with the original as cause. When the mapping yields null, or the throwable is an
     * Error or already an ApiException, it is returned unchanged.
     */
    private fun wrapError(e: Throwable): Throwable {
        return if (e !is ApiException && e is Exception) {
            ApiError.fromException(e)?.let { ApiException(it, e) } ?: e
        } else {
            e
        }
    }

    private fun onJoinError(e: Throwable) {
        val error = wrapError(e)

        view.dismissLoading(true, error)
        view.onEnterFailed(error, disconnected)
        // Marking the room closed keeps a guest's later quit from sending a leave request for a
        // room it never entered.
        roomClosed = true
    }

    private fun onJoinSuccess() {
        // Runs after a guest join. The flags are reset before anything else so a later disconnect
        // can set them again.
        disconnected = false
        roomClosed = false

        // Needs the group id bound at the end of the join chain, so it can only run after joining.
        disableGroupStorage()
        LiveRoomController.enableCamera(0, false).subscribeBy(onComplete = { })

        onRoomInfo(room)
        refreshRoomInfo()

        // The audio session must be started before restorePendingSeat, which may take a mic again.
        micHelper.startSession()
        restorePendingSeat()
        loadNotices()

        view.dismissLoading(false, null)
    }

    /**
     * 开播
     */
    private fun onHostOpened() {
        // Same sequence as onJoinSuccess, except that the host takes mic index 0 before any saved
        // seat is restored and then announces the opened room on the bus.
        disconnected = false
        roomClosed = false

        disableGroupStorage()
        LiveRoomController.enableCamera(0, false).subscribeBy(onComplete = { })

        onRoomInfo(room)
        refreshRoomInfo()

        micHelper.startSession()

        loadNotices()

        //  主播直接申请首个麦位
        room.findMic(0)?.let {
            micHelper.takeMic(it)
        }

        restorePendingSeat()

        RxBus.instance.post(RoomOpenedEvent(currentRoom()))

        view.dismissLoading(false, null)
    }

    private fun restorePendingSeat(): MicAudioManager.MicState? {
        // The mic state saved by updateMicState on disconnect or backgrounding. A non-null state
        // counts as a successful reconnect. An incomplete state is cleared and null is returned. A
        // guest asks the server for the seat again through takeSeat, while the host only reapplies
        // the saved mic switch.
        var bitmask: MicAudioManager.MicState? = micHelper.getMicState()
        if (bitmask != null) {
            StatTracker.trackRoomStateReconnect("success")

            val seat = bitmask.micHandler
            if (seat == null || bitmask.mic == null) {
                micHelper.clearMicState()
                bitmask = null
            } else {
                val pending = bitmask
                UserManager.instance.user?.let { currentUid ->
                    if (!isHost()) takeSeat(currentUid, seat.view, seat) else applyPendingMic(pending)
                }
            }
        }
        return bitmask
    }

    private fun applyPendingMic(bitmask: MicAudioManager.MicState?) {
        if (bitmask != null) {
            // Only the enabled flag is restored; the seat itself is taken elsewhere.
            view.setMicOn(bitmask.enabled)
        }
    }

    private fun onRoomDisconnected(code: Int, msg: String?) {
        if (Logger.isLogEnabled()) showDebug("room disconn, c:$code, msg:$msg")

        // The mic state is saved before the session stops, so restorePendingSeat can put the user
        // back after the scheduled reconnect rejoins.
        micHelper.updateMicState()
        micHelper.stopSession()

        disconnected = true
        // The reconnect runs 5 s later through refreshTask, unless a join or stop cancels it
        // first.
        refreshTask.schedule()

        roomClosed = true
    }

    /**
     * 刷新 roominfo
     */
    fun refreshRoomInfo() {
        // At most one room info request runs at a time; calls made while one is in flight are
        // dropped, not queued. The result goes through onRoomInfo on the main thread.
        val disposable = roomInfoDisposable
        if (disposable != null && !disposable.isDisposed) return

        roomInfoDisposable = api.getChatroomInfo(room.id)
            .compose(view.createConsumer())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { roomInfoDisposable = null }
            .subscribeBy(onNext = { onRoomInfo(it) })
    }

    override fun seqRefreshOb(): Observable<ChatRoom> {
        // Unlike refreshRoomInfo this has no in-flight guard, and nothing runs until it is
        // subscribed; it is the generator behind the shared retry transformer.
        return api.getChatroomInfo(room.id)
            .compose(view.createConsumer())
            .flatMap { Observable.just(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { onRoomInfo(it) }
    }

    /**
     * 更新 room的同时，尝试更新一些 UI
     */
    private fun onRoomInfo(room: ChatRoom) {
        // The old room is captured before the update so the roomType comparison below can see what
        // changed. checkMySeat runs after the update so it checks against the new mic list.
        val oldRoom = currentRoom()

        updateRoom(room)
        checkMySeat()
        view.showRoomInfo(room)

        // post roominfo update event
        RxBus.instance.post(RoomInfoUpdatedEvent(room))

        if (isHost()) {
            ChatRoomManager.update(room)
        }

        // Set by payload type 3. The view is redrawn a second time only when a real previous room
        // existed and the roomType changed, for example from 1 to 2. A change from the default
        // placeholder does not count.
        if (needsRefresh) {
            needsRefresh = false

            if (oldRoom != ChatContract.defaultRoomState && oldRoom.roomType != room.roomType) {
                view.showRoomInfo(room)
            }
        }
    }

    /**
     * 当前用户是否被抱麦位
     */
    private fun checkMySeat() {
        // For guests on a seat only. Example: my active mic has index 3, but room.mics has another
        // user at index 3, or no index 3 at all. Then the mic is dropped silently, so the
        // ignorable server errors are not shown.
        if (!isHost() && micHelper.hasActiveMic()) {
            val micUser = micHelper.getActiveMic() ?: return
            val seat = micUser.getIndex()
            val room = currentRoom()
            val myUid = UserManager.instance.user
            val rSeat = room.mics?.find { it.index == seat }

            if (rSeat != null && rSeat.user == myUid) return

            dropMic(true)
        }
    }

    /* 给用户上麦 */
    override fun takeSeat(user: User, button: SeatView?, seat: Seat?) {
        // defer reads getSeq() when the request is subscribed, not when the chain is built, so any
        // resubscription sends the seq current at that moment. A mic with an index other than -1
        // means the seat was granted. Otherwise the user was queued: the index is set to 0 and the
        // queue is reloaded to find the real position.
        Observable.defer {
            api.getMic(getSeq(), room.id, seat?.getId() ?: "")
        }
            .compose(view.createConsumer())
            .compose(bindSeqErrorHandler<SeatResult>())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { Observable.just(it) }
            .subscribeBy(
                onStart = {
                    view.showLoading()
                },
                onNext = {
                    updateSeq(it, true)
                    val pending = micHelper.getMicState()
                    micHelper.clearMicState()

                    val info = it.mic
                    if (info != null && info.index != -1) {
                        micHelper.takeMic(info)
                        if (pending != null) applyPendingMic(pending)
                    } else {
                        micHelper.setMicIndex(0)
                        refreshMicQueue()
                    }

                    refreshRoomInfo()
                    view.dismissLoading(false, null)
                },
                onError = ::onSeatError
            )
    }

    private fun onSeatError(e: Throwable) {
        // Leaves the seat only when the wrapped error is still a ServerException; other errors
        // just show the message.
        val error = wrapError(e)

        view.dismissLoading(true, error)

        if (error is ServerException) {
            leaveSeat()
        }
    }

    private fun onRequestError(e: Throwable) {
        // Shared error path for requests that only need the loading state dismissed with an error.
        view.dismissLoading(true, wrapError(e))
    }

    /**
     * 申请连麦
     */
    private fun upToGuest(user: User, seat: SeatInfo) {
        // Needs the seat button for the pushed index; with none, nothing happens. After the SDK
        // raises the user to RoomGuest, the user takes that button's mic and command 13 is
        // broadcast, so every queued client reloads the queue.
        val button = view.findSeatByIndex(seat.index) ?: return

        LiveRoomController.upToVideoMember(false, true, "RoomGuest")
            .compose(view.createConsumer())
            .subscribeBy(
                onStart = { view.showLoading() },
                onError = ::onSeatError,
                onNext = {
                    button.mic?.let { micHelper.takeMic(it) }
                    sendCommand(13)

                    refreshRoomInfo()
                    view.dismissLoading(false, null)
                }
            )
    }

    /**
     * 下麦
     */
    override fun leaveSeat() {
        // A user-initiated leave. It is not silent, so every drop error is shown.
        dropMic(false)
    }

    /**
     * 判断错误码不需要提示。因为状态处理完成
     */
    private fun isIgnorableError(errcode: Int): Boolean {
        // Consulted only by dropMic when silent; these codes then dismiss the loading state
        // without an error.
        return when (errcode) {
            400602,
            400612,
            400614,
            400618 -> true
            else -> false
        }
    }

    /**
     * No active mic, or no mic object, means nothing to drop. The server request is skipped while
     * a previous one is in flight. The SDK role downgrade starts alongside the request without
     * waiting for it, and the mic is released when the downgrade emits.
     */
    @Synchronized
    private fun dropMic(silent: Boolean) {
        val micUser = micHelper.getActiveMic() ?: return
        val seat = micUser.mic ?: return

        val disposable = micDisposable
        if (disposable == null || disposable.isDisposed) {
            micDisposable = Observable.defer { api.dropMic(getSeq(), room.id, seat.id) }
                .compose(view.createConsumer())
                .compose(bindSeqErrorHandler<Seq>())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { micDisposable = null }
                .subscribeBy(
                    onStart = {
                        view.showLoading()
                    },
                    onNext = {
                        updateSeq(it, true)
                        view.dismissLoading(false, null)
                    },
                    onError = { err ->
                        val error = wrapError(err)

                        if (silent && error is ApiException && isIgnorableError(error.error.errcode)) {
                            view.dismissLoading(false, null)
                        } else {
                            view.dismissLoading(true, error)
                        }
                    }
                )

            LiveRoomController.downToNormalMember().subscribeBy(onNext = { micHelper.releaseMic() })
        }
    }

    /**
     * After the server accepts, the seat is updated locally instead of waiting for a push. If its
     * status differs from mic, then mic 0 makes it BEAN with status 0, and any other value makes
     * it FREE with status 1; both clear the user. The muted flag then takes silence, and the mixer
     * gets event 2.
     */
    override fun changeMicStatus(micId: String, mic: Int, silence: Int) {
        Observable.defer {
            api.changeMicStatus(getSeq(), room.id, micId, mic, silence)
        }
            .compose(view.createConsumer())
            .compose(bindSeqErrorHandler<Seq>())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onStart = { view.showLoading() },
                onNext = {
                    updateSeq(it, true)

                    val button = view.findSeatByMicId(micId)
                    if (button != null) {
                        val user = button.mic
                        if (user == null || user.status != mic) {
                            if (mic == 0) {
                                button.state = Seat.SeatState.BEAN
                                button.mic?.status = 0
                                button.setUser(null)
                            } else {
                                button.state = Seat.SeatState.FREE
                                button.mic?.status = 1
                                button.setUser(null)
                            }
                        }
                        button.mic?.muted = silence
                        button.refreshVoiceStatus()

                        micHelper.onMixEvent(2, button.mic)
                    }

                    view.dismissLoading(false, null)
                },
                onError = ::onRequestError
            )
    }

    /**
     * Kicking off a seat is setSeatUser with lock false, which means the take-down call.
     */
    override fun kickMic(user: User, micId: String) = setSeatUser(user, micId, false)

    fun setSeatUser(user: User, micId: String, lock: Boolean) {
        // lock true gives the seat to user, and lock false takes the seat down. On success the
        // mixer gets event 5 or 6 with copy() of the seat's mic, whose user field is set to user.
        val call = if (lock)
            Observable.defer {
                api.giveMic(getSeq(), room.id, micId, user.id)
            }
        else
            Observable.defer {
                api.takeDownSeat(getSeq(), room.id, micId)
            }
        call.compose(view.createConsumer())
            .compose(bindSeqErrorHandler<Seq>())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onStart = { view.showLoading() },
                onNext = {
                    updateSeq(it, true)
                    view.findSeatByMicId(micId)?.let { seat ->
                        seat.mic?.copy()?.let { rSeat ->
                            rSeat.user = user
                            if (lock) micHelper.onMixEvent(5, rSeat) else micHelper.onMixEvent(6, rSeat)
                        }
                    }
                    view.dismissLoading(false, null)
                },
                onError = ::onRequestError
            )
    }

    override fun kickUser(user: User) {
        // On success the mixer is told with event 7 and the kicked user; the kicked client learns
        // of it from payload type 7.
        Observable.defer {
            api.kickUser(getSeq(), room.id, user.id)
        }.compose(bindSeqErrorHandler<Seq>())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onStart = { view.showLoading() },
                onNext = {
                    updateSeq(it, true)
                    micHelper.onMixEvent(7, user)
                    view.dismissLoading(false, null)
                },
                onError = ::onRequestError
            )
    }

    fun onKicked() {
    }

    override fun exitRoom() {
        // quit(true) finishes the view once the room has been left.
        if (exited) view.finishRoom()

        quit(true)
    }

    override fun leaveRoom() {
        // Leaves without finishing the view.
        quit(false)
    }

    private fun quit(click: Boolean) {
        // Double-checked: the outer test avoids locking in the common case, and the inner test
        // under the lock lets only one caller run the teardown. A guest sends a leave request
        // unless roomClosed is set; the host closes the room and posts RoomClosedEvent on success.
        if (!exited) {
            synchronized(this) {
                if (exited)
                    return
                else
                    exited = true
            }

            if (!isHost()) {
                // 普通用户
                if (!roomClosed) {
                    Completable.defer { api.leaveChatroom(getSeq(), room.id) }
                        .compose(bindSeqErrorHandler<Any>())
                        .subscribeBy(onComplete = { })
                }
            } else {
                // 主播
                Completable.defer { api.closeChatroom(getSeq(), room.id) }
                    .compose(bindSeqErrorHandler<Any>())
                    .subscribeBy(onComplete = {
                        RxBus.instance.post(RoomClosedEvent(currentRoom()))
                    })
            }

            val groupId = room.id

            if (LiveRoomController.isLoggedIn()) {
                // Errors leaving the IM group are turned into success, so the live room quit still
                // runs. The view finishes only for a user-initiated exit. When not logged in, a
                // click finishes right away.
                ChatManager.quitGroup(groupId.toInt())
                    .onErrorResumeNext(Function<Throwable, ObservableSource<out String>> { Observable.just(groupId) })
                    .flatMapCompletable { LiveRoomController.quitRoom() }
                    .subscribeBy(onComplete = {
                        if (click) view.finishRoom()
                    })
            } else if (click) view.finishRoom()

            // Runs right away, without waiting for the server or SDK calls above.
            micHelper.stopSession()
        }
    }

    override fun isOnSeat(): Boolean = micHelper.hasActiveMic()

    /**
     * 用户麦位是否正常
     */
    fun isSeatNormal(): Boolean = micHelper.getActiveMic()?.mic?.isActive() ?: false

    override fun isMicBanned(): Boolean {
        // True only while on a seat whose active mic is not unmuted; a missing mic counts as not
        // banned.
        return micHelper.hasActiveMic() && micHelper.getActiveMic()?.isUnmuted()?.not() ?: false
    }

    private fun disableGroupStorage() {
        // Uses the group id bound after joining; if the SDK finds no conversation, nothing
        // happens.
        val groupId = ILiveRoomManager.getInstance().getIMGroupId()
        TIMManager.getInstance().getConversation(TIMConversationType.Group, groupId)?.disableStorage()
    }

    /**
     * 发送群指令
     */
    private fun sendCommand(mic: Int) {
        // The command is a custom IM element: the JSON form of a payload holding the current seq
        // and the given type, plus a fixed ext tag. It is built on the computation scheduler and
        // then sent to this room's group, where other clients parse it in update().
        Observable.fromCallable {
            val message = TIMMessage()

            val payload = GroupPayload().apply {
                seq = getSeq()
                type = mic
            }

            val v2TIMCustomElem = TIMCustomElem().apply {
                setData(GsonQuick.getGson().toJson(payload).toByteArray(Charsets.UTF_8))
                setExt("vvchatroom".toByteArray(Charsets.UTF_8))
            }

            message.apply { addElement(v2TIMCustomElem) }
            message
        }.subscribeOn(Schedulers.computation())
            .subscribeBy(onNext = { raw -> sendMessage(raw) })
    }

    /**
     * 发送群消息
     */
    override fun sendMessage(message: TIMMessage) {
        // Sends to the group bound at join time; the result and any error are ignored.
        val groupId = ILiveRoomManager.getInstance().getIMGroupId()
        val diyGroup = TIMManager.getInstance().getConversation(TIMConversationType.Group, groupId)
        ChatManager.sendMessage(diyGroup, message)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { },
                onNext = { }
            )
    }

    private fun showDebug(message: String) {
        if (view is ChatRoomFragment) {
        }
    }

    override fun update(o: JObservable?, arg: Any?) {
        // Called by MessageCenter for every IM message. Only group messages for this room id or
        // the fixed big-room group id are handled. Parsing runs off the main thread, and
        // payloadType 0 or below is dropped. Handlers then run on the main thread, and their
        // exceptions are reported to RxJavaPlugins, so one bad message does not break the
        // subscription.
        if (arg is TIMMessage) {
            val v2TIMConversation = arg.conversation
            if (v2TIMConversation.type == TIMConversationType.Group &&
                (v2TIMConversation.peer == currentRoom().id || v2TIMConversation.peer == "@TGS#BIG_ROOM_GROUP_ID")
            ) {
                Observable.fromCallable {
                    GroupMessage(arg)
                }
                    .subscribeOn(Schedulers.computation())
                    .filter { it.payloadType > 0 }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onNext = {
                            if (Logger.isLogEnabled()) {
                                val message = "Push msg(t:${it.payloadType} / s:${it.payload?.seq ?: -1})"
                                showDebug(message)
                                Logger.getDefault().info(message)
                            }

                            if (it.payloadType in 60..80) {
                                try {
                                    handleBigRoomMessage(it)
                                } catch (e: Exception) {
                                    if (Logger.isLogEnabled()) Logger.getDefault().error("handle bigRoom error", e)
                                    RxJavaPlugins.onError(NoCrashCaughtException("big room:${e.message}", e))
                                }
                            } else {
                                // process system notifications first
                                if (it.payloadType >= 200) {
                                    when (it.payloadType) {
                                        203 -> {
                                            view.showFaceMessage(it)
                                        }
                                        204 -> {
                                            // Type 204 is shown only when its sender is someone
                                            // else.
                                            if (!UserManager.instance.isCurrentUser(it.payload?.getDataAs(UserPayload::class.java)?.sender))
                                                view.showFaceMessage(it)
                                        }
                                        else -> view.showMessage(it)
                                    }
                                }
                                // and seq thereafter
                                try {
                                    handleGroupMessage(it)
                                } catch (e: Exception) {
                                    if (Logger.isLogEnabled()) Logger.getDefault().error("handle group error", e)
                                    RxJavaPlugins.onError(NoCrashCaughtException("group room:${e.message}", e))
                                }
                            }
                        }
                    )
            }
        }
    }

    override fun loadBossAvatars(): Observable<List<String>> {
        // Fallback list: up to 3 avatars of room users other than the host. It is only fetched if
        // the contribution list yields no avatars. Example: contributors have no avatars, and
        // users are host, a, b, c, d; the result is the avatars of a, b and c, skipping users
        // whose avatar is null.
        val users = api.getChatroomUsers(currentRoom().id, "")
            .map { result ->
                (result.data ?: emptyList())
                    .filter { n -> n.id != currentRoom().host?.id }
                    .mapNotNull { r -> r.getHeadImageUrl() }
                    .take(3)
            }
            .doOnError { }
            .observeOn(AndroidSchedulers.mainThread())

        return api.getContributionList(currentRoom().id)
            .compose(view.createConsumer())
            .map { list -> list.mapNotNull { it.user?.getHeadImageUrl() } }
            .flatMap { avatars -> if (avatars.isEmpty()) users else Observable.just(avatars) }
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun loadNotices() {
        // Notices with userRole 0 go to everyone; otherwise a notice shows only if its role
        // matches, 1 for the host and 2 for guests.
        api.getSystemNotices()
            .map { list ->
                val roomType = if (isHost()) 1 else 2
                list.filter { it.userRole == 0 || it.userRole == roomType }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                view.showGiftNotices(it)
            })
    }

    override fun share() {
        // With no cached info, the plain and "weibo" share requests are zipped and merged by
        // MergeFunction, and the result is cached for the next call.
        val share = shareInfo
        (if (share != null) {
            Observable.just(share)
        } else {
            api.shareLiveRoom(currentRoom().id, null)
            val local = api.shareLiveRoom(currentRoom().id, null)
            val weibo = api.shareLiveRoom(currentRoom().id, "weibo")
            Observable.zip(local, weibo, ShareInfo.MergeFunction())
        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onStart = { view.showLoading() },
                onNext = {
                    shareInfo = it
                    view.shareRoom(it)
                    view.dismissLoading(false, null)
                },
                onError = ::onRequestError
            )
    }

    override fun sendGift(motion: GiftMotion) {
        StatTracker.trackRoomGift("${motion.gift.name} (${motion.gift.id})", "${motion.gift.price} x ${motion.count}")

        // A gift without a receiver is sent with receiver id "-1". Only errors reach the view.
        api.sendGift(currentRoom().id, motion.gift.id, motion.receiver?.id ?: "-1", motion.count, null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onStart = { },
                onNext = { },
                onError = ::onRequestError
            )
    }

    override fun setPasscode(code: String) {
        // After the server accepts, an empty code marks the room unlocked (0) and any other code
        // locked (1). The changed room is pushed through onRoomInfo so the view and bus listeners
        // see it.
        Observable.defer {
            api.lockChatroom(getSeq(), room.id, code)
        }
            .compose(bindSeqErrorHandler<Seq>())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onStart = { view.showLoading() },
                onNext = { result ->
                    updateSeq(result, true)
                    room.setLocked(if (code.isNotEmpty()) 1 else 0)
                    onRoomInfo(room)
                    view.onRoomLockChanged()
                    view.dismissLoading(false, null)
                },
                onError = ::onRequestError
            )
    }

    /**
     * 仅当自己在排麦列表中时刷新排麦列表
     */
    private fun refreshQueueIfQueued() {
        // The queue is refetched only while micHelper holds a queue position.
        if (micHelper.hasMicIndex()) {
            // in arrange list
            refreshMicQueue()
        } else {
            if (Logger.isLogEnabled()) Logger.getDefault().info("i'm not in arrange list now. no need refreshing.")
        }
    }

    fun refreshMicQueue() {
        // The previous queue request is disposed first, so only the newest result reaches the
        // view. The position is computed before the switch to the main thread, and -1 means not in
        // the queue.
        micQueueDisposable?.let {
            it.dispose()
            micQueueDisposable = null
        }
        micQueueDisposable = api.getMicWaitQueue(room.id)
            .compose(view.createConsumer())
            .doOnNext { list ->
                val index = list.indexOfFirst { UserManager.instance.isCurrentUser(it) }

                micHelper.setMicIndex(index)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { micQueueDisposable = null }
            .subscribeBy(
                onStart = { view.showLoading() },
                onNext = {
                    view.showOnlineUsers(it)
                    view.dismissLoading(false, null)
                },
                onError = ::onRequestError
            )
    }

    fun isInQueue(): Boolean = micHelper.hasMicIndex()

    /**
     * 清除用户申请资质
     */
    fun cancelQueue(userId: String) {
        // An empty id does nothing. Both branches broadcast command 13; a guest also reloads its
        // own queue when queued.
        if (userId.isNotEmpty()) {
            api.cancelMicWait(room.id, userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onComplete = {
                    if (isHost()) {
                        sendCommand(13)
                    } else {
                        refreshQueueIfQueued()
                        sendCommand(13)
                    }
                })
        }
    }

    /**
     * 小窗口动画播放列表
     */
    override fun loadWidgets() {
        // Disposes the previous request, then stores the result as a mutable list so payload type
        // 61 can patch entries in place.
        widgetDisposable?.let {
            it.dispose()
            widgetDisposable = null
        }
        widgetDisposable = api.getBannerList("roomwidget", 3)
            .compose(view.createConsumer())
            .map { it.toMutableList() }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { widgetDisposable = null }
            .subscribeBy(onNext = {
                widgets = it
                view.showWidgets(it)
            })
    }

    override fun rollFace(faceAnim: FaceAnim) {
        // The server's result for this face is handed to the view together with the animation.
        api.playRandomGame(room.id, faceAnim.id)
            .compose(view.createConsumer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    view.sendRandomFace(faceAnim, it)
                },
                onError = ::onRequestError
            )
    }

    fun micStatus(): MicAudioManager.MicState? = micHelper.getMicState()

    fun muteUser(userId: String, intervalTs: Int, silDur: Long) {
        // A silDur of 0 or less sends null, meaning no end time. The local mute list is updated
        // before the switch to the main thread, and the seq afterwards.
        Observable.defer { api.muteUser(getSeq(), room.id, userId, intervalTs, if (silDur > 0L) silDur else null) }
            .compose(view.createConsumer())
            .compose(bindSeqErrorHandler<Seq>())
            .doOnNext { applyMute(userId, intervalTs, silDur) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    updateSeq(it, true)
                }
            )
    }

    private fun applyMute(userId: String, intervalTs: Int, silDur: Long, exclusive: MuteEntry? = null) {
        // Locks the room object itself so concurrent push and request updates do not clash. A
        // nonzero intervalTs adds or updates the user's entry, preferring the entry from a push
        // over a fresh one; 0 removes all of that user's entries. Example: silDur 60000 gives an
        // end 60 s from now, and 0 leaves the end null. The event is posted after the lock is
        // released.
        val room = this.room
        synchronized(room) {
            var blackBackgrounds = room.mutes
            if (blackBackgrounds == null) {
                blackBackgrounds = ArrayList(4)
                room.mutes = blackBackgrounds
            }
            if (intervalTs != 0) {
                val nonNullBackground = exclusive ?: MuteEntry().apply {
                    setUserId(userId)
                    setStart(Date())
                    setEnd(if (silDur > 0L) Date(System.currentTimeMillis() + silDur) else null)
                }

                val existing = blackBackgrounds.find { it.userId() == nonNullBackground.userId() }

                if (existing != null) {
                    existing.setStart(nonNullBackground.start())
                    existing.setEnd(nonNullBackground.end())
                } else {
                    blackBackgrounds.add(nonNullBackground)
                }
            } else {
                blackBackgrounds.removeAll { it.userId() == userId }
            }
        }

        RxBus.instance.post(RoomMuteChangedEvent(room))
    }

    private fun notifyMute(line: Int) {
        // Any nonzero type means muted; 0 means the mute was lifted.
        view.showToast(if (line != 0) "您已被禁言" else "您的禁言已解除")
    }

    override fun isManager(): Boolean {
        // The host always counts as a manager; otherwise the room's admin check decides, using an
        // empty id when no one is logged in.
        return isHost() || currentRoom().isAdmin(UserManager.instance.user?.id ?: "")
    }

    fun onAppStateChanged(background: Boolean) {
        // Going to background saves the mic state and stops the heartbeat. Returning posts a
        // single heartbeat 5 s later, which checks the user's seat once.
        if (background) {
            heartbeatTask.stop()
            micHelper.updateMicState()
        } else {
            handler.postDelayed(heartbeatTask, 5000L)
        }
    }

    /**
     * 群聊天室里的指令处理
     */
    private fun handleGroupMessage(message: GroupMessage) {
        // system command
        val group = message.payload ?: return
        // Seq gate for types that GroupCommands does not mark as seq-free. With current seq 10, a
        // push with seq 10 is dropped, 11 is processed, and 12 is dropped after a room refresh is
        // started. Seq-free types skip the gate.
        if (!GroupCommands.isSeqFree(message.payloadType) && group.seq <= getSeq()) {
            // 忽略过期指令
            if (Logger.isLogEnabled()) Logger.getDefault().debug("group seq Outdated package! data -- t:${group.type}, d:${group.seq}; [${getSeq()}]")
            return
        } else if (!GroupCommands.isSeqFree(message.payloadType) && group.seq > getSeq() + 1) {
            refreshRoomInfo()
            return
        }

        when (message.payloadType) {
            // User entered; the user is passed to the view with a true flag.
            1 -> {
                updateSeq(group, true)
                group.getDataAs(User::class.java)?.let {
                    view.onUserEntered(it, true)
                }
            }

            2 -> {
                updateSeq(group, true)
                // Copies the pushed seat into the button. If the seat used to hold the current
                // user and now holds someone else, the mic is dropped silently.
                group.getDataAs(SeatInfo::class.java)?.let {
                    view.findSeatByIndex(it.index)?.let { button ->
                        val oldSeat = button.getUser()
                        button.mic?.copyFrom(it)
                        button.setUser(it.user)
                        if (oldSeat != button.getUser() &&
                            UserManager.instance.isCurrentUser(oldSeat)
                        ) {
                            dropMic(true)
                        }
                    }
                }
            }

            3 -> {
                // UI will be updated on the upcoming room info request
                needsRefresh = true
                // Seq is updated after the refresh starts; the needsRefresh flag makes onRoomInfo
                // compare roomType.
                refreshRoomInfo()
                updateSeq(group, true)
            }

            4 -> {
                updateSeq(group, true)
            }

            5 -> {
                // When the seat was given to the current user, the SDK role change runs through
                // upToGuest; for others only the seat button is updated.
                updateSeq(group, true)
                group.getDataAs(SeatInfo::class.java)?.let {
                    it.user?.let { user ->
                        if (UserManager.instance.isCurrentUser(user)) {
                            upToGuest(user, it)
                        } else {
                            view.findSeatByIndex(it.index)?.let { button ->
                                button.mic?.copyFrom(it)
                                button.setUser(user)
                            }
                        }
                    }
                }
            }

            6 -> {
                // Leaves the seat only when the removed user is the current user.
                updateSeq(group, true)
                group.getDataAs(SeatInfo::class.java)?.let {
                    it.user?.let { user ->
                        if (UserManager.instance.isCurrentUser(user))
                            leaveSeat()
                    }
                }
            }

            7 -> {
                // Seq advances only when the payload parses as a user; the toast shows only for
                // the kicked user.
                group.getDataAs(User::class.java)?.let {
                    updateSeq(group, true)
                    if (UserManager.instance.isCurrentUser(it))
                        view.showToast(AppComponentHolder.appc.getContext().getString(R.string.msg_kicked_room))
                }
            }

            8 -> {
                updateSeq(group, true)
                refreshRoomInfo()
            }

            9 -> {
                // The host ignores this, apart from the seq update.
                updateSeq(group, true)
                if (!isHost()) {
                    view.showToast(AppComponentHolder.appc.getContext().getString(R.string.msg_host_quited))
                    RxBus.instance.post(RoomClosedEvent(currentRoom()))
                }
            }

            10 -> {
                // The seq is read from the payload data, not the envelope. It is applied without
                // the gap check and followed by a full refresh, but only when it differs from the
                // current seq.
                group.getDataAs(Seq::class.java)?.let {
                    if (currentSeq.seq != it.seq) {
                        updateSeq(it, false)
                        // update local data
                        refreshRoomInfo()
                    }
                }
            }

            11 -> {
                updateSeq(group, true)
                group.getDataAs(ShoutPayload::class.java)?.let {
                    view.showToast(it.text)
                }
            }

            12 -> {
                // Other users' gifts always animate; the current user's own gifts animate only
                // when hasOriginalGift is set.
                updateSeq(group, true)
                group.getDataAs(GiftMotion::class.java)?.let {
                    if (UserManager.instance.isCurrentUser(it.sender)) {
                        if (it.hasOriginalGift) view.showGiftMotion(it)
                    } else view.showGiftMotion(it)
                }
            }

            13 -> {
                // Sent by sendCommand(13); only clients that are in the queue refetch it.
                updateSeq(group, true)

                refreshQueueIfQueued()
            }

            14 -> {
                // Type -1 is ignored. The pushed entry is passed as the exclusive entry, so its
                // start and end are copied, and the notice type acts as intervalTs, where 0
                // unmutes. The toast shows only when the entry is the current user's.
                updateSeq(group, true)
                group.getDataAs(MuteNotice::class.java)?.let {
                    if (it.type() != -1) {
                        it.entry()?.let { background ->
                            val uid = background.userId()
                            if (!uid.isNullOrEmpty()) {
                                background.duration()

                                applyMute(uid, it.type(), 0L, background)
                                if (UserManager.instance.isCurrentUserId(uid))
                                    notifyMute(it.type())
                            }
                        }
                    }
                }
            }

            else -> handleSeatInvite(message)
        }
    }

    private fun handleSeatInvite(message: GroupMessage) {
        // Only type 40 is handled, by refreshing one seat's voice status; other types fall through
        // silently.
        val group = message.payload ?: return
        when (message.payloadType) {
            40 -> {
                updateSeq(group, true)

                group.getDataAs(SeatInfo::class.java)?.let {
                    view.findSeatByIndex(it.index)?.refreshVoiceStatus()
                }
            }
        }
    }

    private fun handleBigRoomMessage(message: GroupMessage) {
        // Type 60 shows a broadcast gift. Type 61 replaces the widget with the same id, or appends
        // it when new, and redraws. A widget that fails to parse or has no id, or a list not yet
        // loaded, triggers a full reload instead.
        when (message.payloadType) {
            60 ->
                message.payload?.getDataAs(Promotion::class.java)?.let { view.showBroadcastGift(it) }

            61 -> {
                val widget = message.payload?.getDataAs(Widget::class.java)
                val widgets = this.widgets
                if (widget != null && !widget.id.isNullOrEmpty() && widgets != null) {
                    val index = widgets.indexOfFirst { it.id == widget.id }
                    if (index >= 0) {
                        widgets[index] = widget
                    } else {
                        widgets.add(widget)
                    }
                    view.showWidgets(widgets)
                } else {
                    loadWidgets()
                }
            }
        }
    }

    /**
     * 心跳
     */
    private inner class HeartbeatTask : Runnable {
        /**
         * Removes itself from the handler first, so a post that is already queued cannot run a
         * second time, then checks the user's seat once.
         */
        override fun run() {
            stop()

            checkMySeat()
        }

        /**
         * 停止循环
         */
        fun stop() {
            handler.removeCallbacks(this)
        }
    }

    /**
     * 回调
     */
    private class ConnectionListener(vm: ChatRoomPresenter2) :
        ILiveMemStatusLisenter, ILiveRoomOption.onRoomDisconnectListener {
        /**
         * Weak reference: after the presenter is garbage collected, callbacks only log and track.
         */
        private val vmRef = WeakReference<ChatRoomPresenter2>(vm)

        override fun onRoomDisconnect(code: Int, msg: String?) {
            if (Logger.isLogEnabled()) Logger.getDefault().error("room disconn, c:$code, msg:$msg", null)

            StatTracker.trackRoomStateCutline("c:$code, msg:$msg")

            vmRef.get()?.let {
                it.onRoomDisconnected(code, msg)
            }
        }

        override fun onEndpointsUpdateInfo(code: Int, ss: Array<out String>?): Boolean {
            // Code 1 logs members joining and 2 members leaving; false is returned for every code.
            if (code == 1) {
                if (Logger.isLogEnabled()) Logger.getDefault().info("member in: ${ss?.joinToString { it }}")
            } else if (code == 2) {
                if (Logger.isLogEnabled()) Logger.getDefault().info("member out: ${ss?.joinToString { it }}")
            }
            return false
        }
    }

    override fun destroy() {
        // Same as stop(), including quitting the room.
        stop()
    }

    /**
     * Valid only after a join has bound the group id.
     */
    override fun getGroupId(): String = ILiveRoomManager.getInstance().getIMGroupId()

    override fun enterWithPasscode(code: String) {
        // Runs the normal join with the entered code, and stores it for reconnects.
        joinRoom(code)
    }

    override fun requestPasscode() {
        view.showPasscodeInput()
    }

    override fun minimize() {
        ChatRoomManager.minimize()
    }

    override fun isMicOn(): Boolean = micHelper.hasActiveMic()

    override fun isMicDisabled(userId: String): Boolean = currentRoom().isAdmin(userId)

    override fun isAdmin(userId: String): Boolean = currentRoom().isAdmin(userId)

    /**
     * 设置/取消管理员
     */
    override fun grantAdmin(userId: String, type: Int) {
        // The server decides the change; the room is then refetched so the admin list stays
        // current.
        Observable.defer { api.grantAdmin(getSeq(), room.id, userId, type, null) }
            .compose(bindSeqErrorHandler<Seq>())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onStart = { view.showLoading() },
                onNext = {
                    updateSeq(it, true)
                    refreshRoomInfo()
                    view.dismissLoading(false, null)
                },
                onError = ::onRequestError
            )
    }

    override fun setMusicPlaying(playing: Boolean) {
        // Starts or stops the music mixer that getMixer() exposes.
        if (playing) micHelper.startMixer() else micHelper.stopMixer()
    }

    override fun getMixer(): PcmFrameSource = micHelper.mixer

    /**
     * Returns the shared lazy transformer, building it on the first call.
     */
    private fun seqErrorTransform(): RetryWithGenerator<*> = seqErrorTransformLazy.value
}
