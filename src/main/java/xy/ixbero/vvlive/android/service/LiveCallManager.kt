/*
 * Runs a one-to-one live call between a caller (role Liver) and a callee (role Guest) by
 * exchanging custom C2C commands through LiveRoomController and reacting to CustomCmdHolder events
 * that RxBus delivers after start(). The caller goes dialTask, then startPendingLive fetches a
 * room number, then dial notifies the server, opens LiveActivity and sends command 2049 with the
 * task as JSON. The callee's handleLiveApply stores that task, opens LiveActivity and replies
 * 2050. Later commands drive room creation (2051), join acknowledgements (2053, 2054) and hang-up
 * (2052). The only call state is pendingTask, role, roomId and lastCmdId, and quitRoom resets all
 * four.
 */
package xy.ixbero.vvlive.android.service

import android.annotation.SuppressLint
import android.widget.Toast
import app.json.JsonUtils
import com.google.gson.annotations.SerializedName
import com.tencent.livesdk.ILVCustomCmd
import com.tencent.livesdk.ILVLiveRoomOption
import com.tencent.livesdk.ILVText
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.im.LiveRoomController
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.model.ChatCmdEvent
import xy.ixbero.vvlive.android.model.CustomCmdHolder
import xy.ixbero.vvlive.android.model.ErrorEvent
import xy.ixbero.vvlive.android.model.GiftCmdEvent
import xy.ixbero.vvlive.android.model.LiveForegroundStopEvent as LiveQuitEvent
import xy.ixbero.vvlive.android.model.LiveForegroundStartEvent as LiveStartEvent
import xy.ixbero.vvlive.android.model.SystemCmdEvent
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.ui.live.LiveActivity
import xy.ixbero.vvlive.android.util.getErrorMessage

@SuppressLint("StaticFieldLeak")
object LiveCallManager: Startable {

    @SuppressLint("StaticFieldLeak")
    private val api = AppComponentHolder.appc.getApi()
    private val appContext = AppComponentHolder.appc.getContext()

    /**
     * Holds the id of the last received custom command. It is only written here and set back to 0
     * by quitRoom.
     */
    private var lastCmdId: Int = 0

    //如果当前正在通话，此值代表正在通话的roomId
    private var roomId = 0

    //待拨的（对方正在等接通的）房间
    private var pendingTask: LiveTask? = null

    /**
     * Kept so stop() can dispose the RxBus subscription that start() opened.
     */
    private var subscription: Disposable? = null

    /**
     * Sends every CustomCmdHolder posted on RxBus into onCustomCmd. Incoming commands are not
     * handled until this has run.
     */
    override fun start() {
        subscription = RxBus.instance.observeOfType(CustomCmdHolder::class.java).subscribeBy(onNext = {
            onCustomCmd(it, it.cmd)
        })

    }

    override fun stop() {
        subscription?.dispose()
        subscription = null

    }

    /**
     * Returns false when already in a room, or when an equal task is already pending (equality per
     * LiveTask.equals). Otherwise it stores the task and builds its magic before any network call.
     */
    fun dialTask(task: LiveTask): Boolean {
        if(isInRoom()) {
            return false
        }
        if (pendingTask == task) {
            return false
        }
        pendingTask = task
        //创建 magic
        task.magic = "${task.host.id}_${task.guest.id}:${(Math.random() * 65536).toInt() + 1024}"
        // True here only means the room-number request was started, not that it succeeded.
        return startPendingLive()
    }

    /**
     * Sets role to Liver before the async request. On error, a plain Exception that
     * ApiError.fromException recognises is wrapped in ApiException before being posted as
     * ErrorEvent and shown in a toast.
     */
    fun startPendingLive(): Boolean {
        if(isInRoom()) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().warn("it's already in room now [1] - $roomId. role: ${role}")
            }
            showToast("您已在通话中 $roomId")
            return false
        }
        // With no pending task this returns false and shows no toast.
        val task = pendingTask ?: return false
        role = Role.Liver
        api.getRoomNumber().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = { t ->
            var error = t
            if (error !is ApiException && error is Exception) {
                val apiError = ApiError.fromException(error)
                if (apiError != null) {
                    error = ApiException(apiError, error)
                }
            }
            postError(error)
            showToast("连线初始化异常[1] ${getErrorMessage(error)}")
        }) { room ->
            task.roomId = room.roomId
            // dial runs only after the room id is stored, because both makeCall and command 2049
            // carry task.roomId.
            dial()

        }
        return true
    }

    private fun showToast(msg: String) {
        Toast.makeText(appContext.applicationContext, msg, Toast.LENGTH_SHORT).apply {
            show()
        }
    }

    /**
     * userID names the other party: the host id when acting as Guest, otherwise the guest id.
     * NEW_TASK is needed because appContext is not an Activity.
     */
    fun openLiveActivity(): Boolean {
        val task = pendingTask ?: return false
        ObjectCache.getInstance().apply {
            put("userID", if (role == Role.Guest) task.host.id else task.guest.id)
            put("userRole", role)
            put("liveTask", task)

        }

        appContext.startActivity(appContext.intentFor<LiveActivity>().newTask())
        return true
    }

    /**
     * Returns quietly when no task is pending. The server notification, the activity start and
     * command 2049 are all fired without waiting on one another.
     */
    private fun dial() {
        val task = pendingTask ?: return
        //服务器通知被承接的一方
        api.makeCall(userId = task.guest.id, type = task.type, roomId = task.roomId, magic = task.magic, orderId = task.orderId).subscribeBy {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("notified to customer ${task.guest} -- ${task.magic}")

            }
        }
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("Make a call to : $task")
        }
        ObjectCache.getInstance().apply {
            put("userID", task.guest.id)
            put("userRole", Role.Liver)
            put("liveTask", task)

        }

        appContext.startActivity(appContext.intentFor<LiveActivity>().newTask())

        // Command 2049 carries the whole serialized LiveTask. handleLiveApply on the receiving
        // side parses it back.
        val callCmd = ILVCustomCmd().apply {
            setCmd(2049)
            setType(ILVText.ILVTextType.eC2CMsg)
            setDestId(task.guest.id)
            setParam(JsonUtils.getGson().toJson(task))
        }
        LiveRoomController.sendCustomCmd(callCmd).subscribeBy(onError = ::postError) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("Make call send.")
            }
        }
        // Posted right away, before the send result arrives.
        RxBus.instance.post(LiveStartEvent())
    }

    /**
     * None outside a call, Liver on the dialing side, Guest on the receiving side. onCustomCmd
     * uses it to decide which side echoes an acknowledgement.
     */
    private var role: Role = Role.None
    private fun postError(t: Throwable) {
        RxBus.instance.post(ErrorEvent(t))
    }

    /**
     * Dispatches on the numeric command id. Ids 2049 to 2054 belong to the call protocol, and
     * every other id goes to handleBuiltInCmd.
     */
    fun onCustomCmd(event: CustomCmdHolder, cmd: ILVCustomCmd) {
        this.lastCmdId = cmd.cmd
        when (cmd.cmd) {

            2049 -> {
                handleLiveApply(cmd)

            }
            // The callee's 2050 call acknowledgement needs no action here.
            2050 -> {

            }
            // Acts only with a pending task and no current room. It tells the guest with 2053,
            // then creates the room, with video enabled when the task type is 2.
            2051 -> {
                if (pendingTask == null) {
                    return
                }
                if (isInRoom()) {
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().warn("it's already in room now [2] - $roomId. role: ${role}")
                    }
                    return
                }
                val task = pendingTask ?: return

                //通知入会
                val connCmd = ILVCustomCmd().apply {
                    setCmd(2053)
                    setType(ILVText.ILVTextType.eC2CMsg)
                    setDestId(task.guest.id)
                }
                LiveRoomController.sendCustomCmd(connCmd, "notify conn").subscribeBy {}
                //创建会话 默认 audio 视频被禁止
                createRoom(task.type == 2)

            }
            // Only the Guest answers 2053, echoing 2053 back to the host. When the host receives
            // that echo, role is Liver and nothing happens.
            2053 -> {
                if (pendingTask == null) {
                    return
                }
                if (role == Role.Guest) {
                    val task = pendingTask ?: return

                    //通知入会
                    val ackCmd = ILVCustomCmd().apply {
                        setCmd(2053)
                        setType(ILVText.ILVTextType.eC2CMsg)
                        setDestId(task.host.id)
                    }
                    LiveRoomController.sendCustomCmd(ackCmd, "guest conn ack").subscribeBy {}
                }
            }
            // Hang-up from the other side ends the call locally. Param "100" is what
            // handleLiveApply sends when it refuses a call because that side is busy.
            2052 -> {
                quitRoom()
                if (!cmd.param.isNullOrEmpty() && cmd.param.length > 0) {
                    when (cmd.param) {
                        "100" -> {
                            showToast("对方正在通话中，请稍候再拨")
                        }
                    }
                }

            }
            // The Guest sends 2054 once it is a video member, and the Liver echoes 2054 back to
            // the guest. A Guest receiving the echo does nothing.
            2054 -> {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("Connected $pendingTask ")
                }
                if (pendingTask == null) {
                    return
                }
                if (role == Role.Liver) {
                    val task = pendingTask ?: return

                    //通知入会
                    val ackCmd = ILVCustomCmd().apply {
                        setCmd(2054)
                        setType(ILVText.ILVTextType.eC2CMsg)
                        setDestId(task.guest.id)
                    }
                    LiveRoomController.sendCustomCmd(ackCmd, "host conn ack").subscribeBy {}
                }
            }
            else -> {
                handleBuiltInCmd(event, cmd)

            }
        }
    }

    /**
     * roomId becomes positive when a create or join succeeds and returns to 0 only in quit
     * callbacks. The controller's own flag is checked as well.
     */
    fun isInRoom(): Boolean {
        return roomId > 0 || LiveRoomController.isEnterRoom()
    }

    /**
     * Matches the exact runtime class of the event, so a subclass of one of these event types
     * matches none of the branches. Gift events are ignored.
     */
    private fun handleBuiltInCmd(event: CustomCmdHolder, cmd: ILVCustomCmd) {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("handle buildIn cmd ${cmd.cmd}")
        }

        when (event::class) {
            SystemCmdEvent::class -> {
                joinRoom()

            }
            ChatCmdEvent::class -> {
                downToGuest()

            }
            GiftCmdEvent::class -> {
            }
        }
    }

    /**
     * A param that fails to parse returns early, so nothing is sent back.
     */
    private fun handleLiveApply(cmd: ILVCustomCmd) {
        val task = JsonUtils.fromJson(cmd.param, LiveTask::class.java) ?: return

        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("Receive a live apply. $task")
        }


        // While already in a room, a task with the current magic is a repeat of the current call
        // and is ignored. Any other caller gets a 2052 refusal with param "100".
        if (isInRoom()) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().warn("it's already in room now [3] - $roomId. role: ${role}")
            }

            //如果 magic 一样 则忽略本条指令
            if (task.magic == pendingTask?.magic) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("It's in same room. ignore!")
                }
            } else {

                //否则给对方发一个关闭指令
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().info("already in room $roomId, deny the invent by ${task.host} to ${task.roomId}")
                }
                val denyCmd = ILVCustomCmd().apply {
                    setCmd(2052)
                    setType(ILVText.ILVTextType.eC2CMsg)
                    setDestId(task.host.id)
                    setParam("100")
                }
                LiveRoomController.sendCustomCmd(denyCmd, "guest close").subscribeBy {}

            }
            return
        }
        // From here this side is the callee: it stores the task, opens LiveActivity, acknowledges
        // with 2050 and posts LiveStartEvent.
        pendingTask = task
        role = Role.Guest
        ObjectCache.getInstance().apply {
            put("userID", task.host.id)
            put("userRole", Role.Guest)
            put("liveTask", task)

        }

        appContext.startActivity(appContext.intentFor<LiveActivity>().newTask())

        val ackCmd = ILVCustomCmd().apply {
            setCmd(2050)
            setType(ILVText.ILVTextType.eC2CMsg)
            setDestId(task.host.id)
        }
        LiveRoomController.sendCustomCmd(ackCmd, "call ack").subscribeBy {}
        RxBus.instance.post(LiveStartEvent())

    }

    /**
     * Role, task and lastCmdId are cleared at once, but roomId returns to 0 only when the async
     * quit succeeds. Until then isInRoom can still be true. LiveQuitEvent is posted in both
     * branches.
     */
    fun quitRoom() {
        if (isInRoom()) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("quite room ")
            }
            LiveRoomController.quitRoom().subscribeBy(onError = ::postError) {
                roomId = 0
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("Room quited")
                }
            }
        } else {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("No in a room , no need quit")
            }
        }
        role = Role.None
        pendingTask = null
        lastCmdId = 0
        RxBus.instance.post(LiveQuitEvent())
    }

    /**
     * Does nothing without a pending task. If the controller already reports a room, joining is
     * skipped and the guest goes straight to the video-member step.
     */
    private fun joinRoom() {
        val task = pendingTask
        if (task != null) {

            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("Join room ${task.roomId}")
            }


            // Task type 2 is treated as a video call, so the camera is enabled on the video-member
            // step.
            val videoFirst = task.type == 2
            if (!LiveRoomController.isEnterRoom()) {
                // Joins as role "Guest" with camera and microphone off. The camera is switched on
                // later in upToLiveGuest.
                val option = ILVLiveRoomOption(task.host.id).
                        autoCamera(false).controlRole("Guest")
                        .authBits(170L).videoRecvMode(1).autoMic(false)
                Observable.create(LiveRoomController.JoinRoomEmitter(task.roomId, option)).subscribeBy(onError = ::postError, onNext = {
                    roomId = it
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("join room success")
                    }
                    upToLiveGuest(videoFirst)
                })
            } else {
                upToLiveGuest(videoFirst)
            }
        }
    }

    /**
     * After the upgrade to video member succeeds, it enables camera 0 using videoFirst and tells
     * the host with 2054. These two calls are not chained to each other.
     */
    private fun upToLiveGuest(videoFirst: Boolean) {
        val task = pendingTask
        if (task != null) {

            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("up to live guest ${task.roomId}")
            }

            LiveRoomController.upToVideoMember().subscribeBy(onError = ::postError) {

                LiveRoomController.enableCamera(0, videoFirst).subscribeBy {}

                val connectedCmd = ILVCustomCmd().apply {
                    setCmd(2054)
                    setType(ILVText.ILVTextType.eC2CMsg)
                    setDestId(task.host.id)
                }
                LiveRoomController.sendCustomCmd(connectedCmd, "notify host connected").subscribeBy {

                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("up live guest success")
                    }
                }
            }
        }
    }

    /**
     * Reached for a ChatCmdEvent. It lowers this user back to a normal member and only logs on
     * success.
     */
    private fun downToGuest() {
        val task = pendingTask
        if (task != null) {
            LiveRoomController.downToNormalMember().subscribeBy(onNext = {

                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("down to guest success")
                }
            })


        }
    }

    /**
     * If a room is still active, it quits first and creates the new room inside the quit callback.
     * That way the creation never overlaps the old room. If the quit fails, no room is created.
     */
    private fun createRoom(videoFirst: Boolean) {
        val task = pendingTask
        if (task != null) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("create room ${task.roomId}")
            }
            if (isInRoom() || LiveRoomController.isEnterRoom()) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().warn("in room now, wait to quit")
                }
                LiveRoomController.quitRoom().subscribeBy(onError = ::postError) {
                    roomId = 0
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("Room quited")
                    }
                    createLiveRoom(task, videoFirst)
                }
            } else {
                createLiveRoom(task, videoFirst)
            }
        }
    }

    /**
     * Creates the room as role "LiveHost" on camera 0. Automatic camera start is turned off for
     * non-video tasks. Once roomId is set, it enables the camera and then invites the guest.
     */
    private fun createLiveRoom(task: LiveTask, videoFirst: Boolean) {
        val option = ILVLiveRoomOption(task.host.id).controlRole("LiveHost").authBits(-1L).cameraId(0).videoRecvMode(1)
        if (!videoFirst) {
            option.autoCamera(false)
        }
        Observable.create(LiveRoomController.CreateRoomEmitter(task.roomId, option)).subscribeBy(onError = ::postError, onNext = {
            roomId = it
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("create room success $it")
            }

            LiveRoomController.enableCamera(0, videoFirst).subscribeBy {}
            inviteGuest()
        })
    }

    /**
     * Sends command 1795 to the guest. Returns quietly when no task is pending.
     */
    private fun inviteGuest() {
        val task = pendingTask
        if (task != null) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("send invite to ${task.guest.id}")
            }
            val inviteCmd = ILVCustomCmd().apply {
                setCmd(1795)
                setType(ILVText.ILVTextType.eC2CMsg)
                setDestId(task.guest.id)
            }
            LiveRoomController.sendCustomCmd(inviteCmd, "invite guest up").subscribeBy {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("connect invite send")
                }

            }
        }
    }

    /**
     * Sent to the other side as JSON under the SerializedName keys shown, and parsed back with the
     * no-argument constructor. Reading host or guest before they are set throws
     * UninitializedPropertyAccessException, and toString reads both.
     */
    class LiveTask() {
        @SerializedName("room_id")
        var roomId: Int = 0
        @SerializedName("order_id")
        var orderId: String = ""
        /**
         * dial, createRoom and joinRoom treat only the value 2 as video-first.
         */
        @SerializedName("type")
        var type: Int = 1        //视频聊天类型, 2 视频
        @SerializedName("magic")
        var magic: String = ""
        @SerializedName("host")
        lateinit var host: User
        @SerializedName("guest")
        lateinit var guest: User

        constructor(host: User, guest: User) : this() {
            this.host = host
            this.guest = guest
        }

        /**
         * Compares host, guest, roomId, type and magic, but not orderId. dialTask relies on this
         * to spot a repeated task.
         */
        override fun equals(other: Any?): Boolean {
            if (other is LiveTask) {
                if (other.host == host && other.guest == guest && other.roomId == roomId && other.type == type && other.magic == magic) {
                    return true
                }
            }
            return false
        }

        override fun toString(): String {
            return StringBuilder().append("Live, ").append(roomId).append(", host:").append(host).append(", guest:").append(guest).
                    append(", t:").append(type).append(", m:").append(magic).toString()
        }

        companion object
    }
}
