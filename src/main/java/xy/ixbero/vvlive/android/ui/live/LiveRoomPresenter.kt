/*
 * Runs one call session for a LiveView. start subscribes to RxBus commands, errors and order ids,
 * loads the user and pushes the room state; stop disposes them and releases the room. startCall
 * sets userId and the role state, which loadUser, enterCall and exitCall depend on. Remote
 * commands and local enter or exit calls change the shared roomState, and syncView copies it to
 * the view and to inCall.
 */
package xy.ixbero.vvlive.android.ui.live

import com.tencent.ilivesdk.core.ILiveRoomManager
import com.tencent.livesdk.ILVCustomCmd
import com.tencent.livesdk.ILVText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import xy.ixbero.android.im.LiveRoomController
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.model.CustomCmdHolder
import xy.ixbero.vvlive.android.model.ErrorEvent
import xy.ixbero.vvlive.android.model.OrderIdHolder
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.LiveCallManager
import xy.ixbero.vvlive.android.user.UserCache

/**
 * 直播房间逻辑
 */
class LiveRoomPresenter(val view: LiveContract.LiveView) : LiveContract.LivePresenter {

    /**
     * This is non-null only between start and stop; loadUser adds its subscription only while it
     * is set.
     */
    private var disposables: CompositeDisposable? = null
    /**
     * Holds the code of the last received command, reported through getCmdState.
     */
    private var cmdState = 0
    private var roleState: RoleState? = null
    private var orderDisposable : Disposable? = null
    /**
     * This becomes true only when syncView sees roomState 2, and it gates order refreshes from
     * OrderIdHolder events.
     */
    private var inCall = false

    private var userId = ""
    private var role = Role.None

    private val appService = AppComponentHolder.appc.getApi()


    override fun start() {
        //自定义指令
        val setupEvents = CompositeDisposable()
        RxBus.instance.observeOfType(CustomCmdHolder::class.java).subscribeBy { event ->
            handleCustomCmd(event.cmd)
        }.addTo(setupEvents)
        RxBus.instance.observeOfType(ErrorEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribeBy { event ->
            view.showError(event.cause, "连线异常，请挂断后重试 " + ((event.cause as? Exception)?.message ?: ""))
        }.addTo(setupEvents)
        // The debounce lets only the last event of a burst through after 500 ms of quiet. Three
        // ids 100 ms apart therefore give one check, 500 ms after the last.
        RxBus.instance.observeOfType(OrderIdHolder::class.java).debounce(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeBy { event ->
            val targetId = view.getTargetId()
            if (targetId != null && targetId == event.orderId && inCall) {
                requestOrder()
            }
        }.addTo(setupEvents)
        // This is assigned before loadUser runs, so loadUser's subscription joins the set that
        // stop disposes.
        disposables = setupEvents

        loadUser()
        syncView()
    }

    override fun stop() {
        //消除自定义指令
        disposables?.let {
            it.dispose()
            disposables = null
        }

        // This cancels an order request still in flight so its result cannot reach the view after
        // stop.
        orderDisposable?.let {
            it.dispose()
            orderDisposable = null
        }
        // Runs after the subscriptions are gone, so a close command arriving now cannot trigger
        // view updates.
        release()
    }

    override fun startCall(userId: String, role: Role) {
        this.userId = userId
        this.role = role
        // Until this runs, roleState is null and enterCall/exitCall do nothing.
        roleState = if (role == Role.Liver) LiverRoleState() else GuestRoleState()
    }

    fun loadUser() {
        UserCache.loadUser(userId).observeOn(AndroidSchedulers.mainThread()).subscribeBy {
            view.showUser(it)
        }.let { disposables?.add(it) }
    }

    override fun requestOrder() {
        val id = view.getTargetId()
        // A null or empty target id skips the request entirely.
        if (!id.isNullOrEmpty()) {
            // Any earlier request is cancelled so only the newest response calls showOrderResult;
            // doFinally clears the field once the request ends.
            orderDisposable?.dispose()
            orderDisposable = null
            orderDisposable = AppComponentHolder.appc.getApi().getOrderDetail(ApiService.IdRequest(id!!).toParams()).observeOn(AndroidSchedulers.mainThread()).doFinally { orderDisposable = null }.subscribeBy { order ->
                view.showOrderResult(order)
            }
        }
    }

    override fun enterCall() {
        roleState?.onEnter()
    }

    override fun exitCall() {
        roleState?.onExit()
    }

    /**
     * 是否打开或关闭摄像头
     */
    override fun setVideoEnabled(enable: Boolean) {
        LiveRoomController.enableCamera(0, enable).subscribeBy {}
    }

    /**
     * 麦克风开关
     */
    override fun setAudioEnabled(enable: Boolean) {
        LiveRoomController.enableMic(enable).subscribeBy { }
    }

    override fun setSpeakerOn(on: Boolean) {
        LiveRoomController.setAudioOutputMode(on).subscribeBy {}
    }

    override fun getCmdState(): Int {
        return cmdState
    }

    private fun syncView() {
        inCall = roomState == 2
        view.setRoomState(roomState)
    }

    //用户状态变更，以及其他指令
    fun handleCustomCmd(cmd: ILVCustomCmd) {
        cmdState = cmd.cmd
        roleState?.handleCustomCmd(cmd)
        syncView()
    }

    fun release() {
        // A session already marked 3 by either side sends no second close command; with no
        // roleState, exitCall does nothing.
        if (roomState != 3) {
            exitCall()
        }
        LiveCallManager.quitRoom()
        ILiveRoomManager.getInstance().onDestory()
    }

    /**
     * 蛤..,这个模式应该称为状态模式, 不算策略
     */
    abstract class RoleState {

        //进入房间后的操作
        abstract fun onEnter()

        abstract fun handleCustomCmd(cmd: ILVCustomCmd)

        //退出直播
        abstract fun onExit()
    }

    /**
     * 主播的状态
     */
    private inner class LiverRoleState : RoleState() {

        /**
         * The liver sends nothing on enter.
         */
        override fun onEnter() {

        }

        //用户状态变更，以及其他指令
        override fun handleCustomCmd(cmd: ILVCustomCmd) {
            //主播的响应处理
            when (cmd.cmd) {
                //用户拒绝, 主播直接退出房间
                2052 -> {
                    roomState = 3
                    view.onSessionClosed()
                }
                // State 2 makes syncView set inCall, which enables order refreshes.
                2054 -> {
                    roomState = 2
                }
            }
        }

        override fun onExit() {
            val cmd = ILVCustomCmd()
            cmd.setCmd(2052)
            cmd.setType(ILVText.ILVTextType.eC2CMsg)
            cmd.setDestId(userId)
            // State 3 is set before sending, so a later release skips exitCall. The view is told
            // to close at once without waiting for the send, and syncView runs only once the send
            // reports success.
            roomState = 3
            LiveRoomController.sendCustomCmd(cmd, "host close").subscribeBy {
                syncView()
            }
            view.onSessionClosed()
        }
    }

    /**
     * The room starts at 1; syncView treats 2 as in call, and release treats 3 as closed.
     */
    private var roomState = 1

    init {
        // The view gets this presenter at construction, before start is called.
        view.setPresenter(this)
    }

    /**
     * 顾客的状态
     */
    private inner class GuestRoleState : RoleState() {

        /**
         * The guest sends command 2051 to userId and resets the state to 1. The view is refreshed
         * once the send succeeds.
         */
        override fun onEnter() {
            val cmd = ILVCustomCmd()
            cmd.setCmd(2051)
            cmd.setType(ILVText.ILVTextType.eC2CMsg)
            cmd.setDestId(userId)
            roomState = 1
            LiveRoomController.sendCustomCmd(cmd, "gust accept").subscribeBy {
                syncView()
            }
        }

        /**
         * Same as the liver's exit apart from the message text: state 3 first, an immediate close
         * and a sync after the send.
         */
        override fun onExit() {
            val cmd = ILVCustomCmd()
            cmd.setCmd(2052)
            cmd.setType(ILVText.ILVTextType.eC2CMsg)
            cmd.setDestId(userId)
            roomState = 3
            LiveRoomController.sendCustomCmd(cmd, "gust close").subscribeBy {
                syncView()
            }
            view.onSessionClosed()
        }

        //用户状态变更，以及其他指令
        override fun handleCustomCmd(cmd: ILVCustomCmd) {
            // This handles the same codes the same way as the liver's handler.
            when (cmd.cmd) {
                //主播挂断了电话
                2052 -> {
                    roomState = 3
                    view.onSessionClosed()
                }

                //主播开始视频互动
                2054 -> {
                    roomState = 2
                }

            }
        }
    }
}
