/*
 * Drives a live-video test screen where buttons create or join one fixed room, invite or remove a
 * guest from the mic, and menu items quit the room or toggle the camera. The room id, role and mic
 * flag live in the activity and change only in presenter success callbacks, the bus handlers and
 * RoomReset. After each change, refreshStatus redraws the status text, the visible buttons and the
 * options menu from that state. The presenter reaches the activity only through setPresenter, and
 * every handler that calls it expects that assignment to have happened.
 */
package xy.ixbero.vvlive.android

import android.Manifest
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.av.sdk.AVVideoCtrl
import com.tencent.ilivesdk.ILiveSDK
import com.tencent.ilivesdk.view.AVRootView
import com.tencent.livesdk.ILVLiveManager
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.LiveContract.Role
import xy.ixbero.vvlive.android.model.ChatCmdEvent
import xy.ixbero.vvlive.android.model.GiftCmdEvent
import xy.ixbero.vvlive.android.model.SystemCmdEvent
import xy.ixbero.vvlive.android.user.UserManager

class LiveActivity : LifecycleActivity(), View.OnClickListener, LiveContract.View {
    @BindView(R.id.create) lateinit var createRoom: Button
    @BindView(R.id.join) lateinit var joinRoom: Button
    @BindView(R.id.invite_up) lateinit var inviteUp: Button
    @BindView(R.id.invite_down) lateinit var inviteClose: Button
    @BindView(R.id.av_root) lateinit var avRoot: AVRootView
    @BindView(R.id.status) lateinit var status: TextView

    /**
     * Assigned only in setPresenter; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var present: LiveContract.Presenter

    /**
     * Zero means no room is joined; leaveRoom acts only when this is positive, and RoomReset puts
     * it back to zero.
     */
    private var roomId = 0
    private var role = Role.None
    /**
     * True only while this user is on the mic; it decides the status suffix and whether a Guest
     * sees the camera menu item.
     */
    private var onMic = false

    /**
     * Create and join both use this one id, so a Liver and a Guest always meet in the same room.
     */
    val liveRoomId = 10010;

    override fun initContent() {
        setContentView(R.layout.layout_live_test)
        ButterKnife.bind(this)
        createRoom.setOnClickListener(this)
        joinRoom.setOnClickListener(this)
        inviteUp.setOnClickListener(this)
        inviteClose.setOnClickListener(this)

        // Hands the view to the live manager so that room video is drawn into it.
        ILVLiveManager.getInstance().setAvVideoView(avRoot)
        avRoot.setGravity(2)
        avRoot.setSubMarginX(16)
        avRoot.setSubMarginY(32)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // refreshStatus reads the bound views, so it must run after initContent has bound them.
        refreshStatus()
        LivePresenter(this)
        subscribeEvents()
    }

    /**
     * Each stream is bound with createConsumer(), so the handlers stop with the activity and
     * need no manual disposal.
     */
    fun subscribeEvents() {
        // A system command opens a confirm dialog; upToVideo returns null when no room is joined,
        // and the elvis branch turns that null into a tip instead of a subscription.
        val micInvites = RxBus.instance.observeOfType(SystemCmdEvent::class.java).compose(createConsumer())
        micInvites.subscribeBy(onNext = { event ->
            CustomDialog.Builder(this)
                    .setTitle("收到 上麦")
                    .setMessage("收到上麦邀请，是否开搞?")
                    .setPositiveButton("连上", DialogInterface.OnClickListener { _, _ ->
                        present.upToVideo()
                                ?.subscribeBy(onError = {
                                    it?.printStackTrace()
                                    tip("上麦失败. ${it?.message}")
                                }, onNext = {
                                    onMic = true
                                    refreshStatus()
                                })
                                ?: tip("你还没有加入房间")
                    })
                    .setNegativeButton("下次吧", DialogInterface.OnClickListener { _, _ -> })
                    .show()
        })
        // A chat command takes this user off the mic; as above, a null from downToNormal means no
        // room and only shows a tip.
        val micKicks = RxBus.instance.observeOfType(ChatCmdEvent::class.java).compose(createConsumer())
        micKicks.subscribeBy(onNext = {
            present.downToNormal()
                    ?.subscribeBy(onError = {
                        it?.printStackTrace()
                        tip("下麦失败. ${it?.message}")
                    }, onNext = {
                        onMic = false
                        tip("已下麦")
                        refreshStatus()
                    })
                    ?: tip("你还没有加入房间")
        })
        val gifts = RxBus.instance.observeOfType(GiftCmdEvent::class.java).compose(createConsumer())
        gifts.subscribeBy(onNext = {

        })
    }

    /**
     * The status text changes only when a user is signed in; for example, a Guest on the mic shows
     * the name, the nickname, the role's string form and 已联麦, while role None and off the mic
     * leaves both slots blank.
     */
    fun refreshStatus() {
        val ui = UserManager.instance.user
        ui?.apply {
            status.text = "用户: ${this.getDisplayName()}, ${this.nickname}. ${if (role != Role.None) role else ""}, ${if (onMic) "已联麦" else ""}"
        }
        // Only a Liver sees the invite and kick buttons; None and Guest get the create button
        // back.
        when (role) {
            Role.Liver -> cameraControl.showLiveControls()
            else -> cameraControl.showCreateControls()
        }
        // Makes the system call onCreateOptionsMenu again, so the menu follows the new role and
        // camera state.
        invalidateOptionsMenu()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // A null menu returns false, so no menu is shown.
        menu ?: return false
        when (role) {
            // The menu resource is not inflated yet while the role is None, so these lookups may
            // return null and the safe calls then do nothing.
            Role.None -> {
                val quitBtn = menu.findItem(R.id.quit)
                quitBtn?.isVisible = false
                val closeCameraBtn = menu.findItem(R.id.close_camera)
                closeCameraBtn?.isVisible = false
            }
            else -> {
                // Inflates only when the quit item is missing, so the items are never added twice.
                if (menu.findItem(R.id.quit) == null) menuInflater.inflate(R.menu.menu_live_ctrl, menu)
                val quitBtn = menu.findItem(R.id.quit)
                quitBtn?.isVisible = true
                val closeCameraBtn = menu.findItem(R.id.close_camera)
                closeCameraBtn?.apply {
                    // A Guest may toggle the camera only while on the mic; a Liver always may, and
                    // the title gives the action the next tap will take.
                    isVisible = if (role == Role.Guest) onMic else true
                    title = if (cameraControl.cameraOn) "关闭摄像头" else "打开摄像头"
                }
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The mic is left only after quitRoom has been subscribed, and the state is then
            // reset, so the redraw shows role None.
            R.id.quit -> {
                leaveRoom {
                    if (onMic) {
                        present.downToNormal()?.subscribeBy(onNext = { })
                    }
                    roomReset.reset()
                    refreshStatus()
                }
            }
            R.id.close_camera -> {
                cameraControl.toggleCamera()
                invalidateOptionsMenu()
            }
        }
        // Handled items still fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Passes the pause on to the live SDK so it can follow the activity lifecycle.
        ILVLiveManager.getInstance().onPause()
    }

    override fun onResume() {
        super.onResume()
        ILVLiveManager.getInstance().onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The room is left only if one is joined; the view is always cleared after that.
        leaveRoom {
            roomReset.reset()
        }
        avRoot.clearUserView()
    }

    private val cameraControl: CameraControl = CameraControl()

    private inner class CameraControl {
        // Starts as true and holds the last requested state, not a confirmed one.
        var cameraOn: Boolean = true

        fun showLiveControls() {
            createRoom.visibility = View.GONE
            inviteUp.visibility = View.VISIBLE
            inviteClose.visibility = View.VISIBLE
        }

        fun showCreateControls() {
            createRoom.visibility = View.VISIBLE
            inviteUp.visibility = View.GONE
            inviteClose.visibility = View.GONE
        }

        fun enableCamera(open: Boolean) {
            val avCtx = ILiveSDK.getInstance().avContext
            avCtx.videoCtrl.enableCamera(0, open, object : AVVideoCtrl.EnableCameraCompleteCallback() {
                override fun onComplete(isSuccess: Boolean, errCode: Int) {
                    // The result is only logged, so a failure leaves cameraOn unchanged and out of
                    // step with the hardware.
                    if (Logger.isLogEnabled()) Logger.getDefault().debug("Camera: $isSuccess, $errCode")
                }
            })
        }

        fun toggleCamera() {
            val targetState = !cameraOn
            enableCamera(targetState)
            // Updated right away, without waiting for the callback above.
            cameraOn = targetState
        }
    }

    // Quits the current room and runs [after], only while a room is joined.
    fun leaveRoom(after: () -> Unit) {
        if (roomId > 0) {
            // The quit result is discarded, and after() runs at once, without waiting for the quit
            // to finish.
            present.quitRoom().subscribeBy()
            after()
        }
    }

    private val roomReset = RoomReset()

    /**
     * Sets all three fields back to their startup values.
     */
    private inner class RoomReset {
        fun reset() {
            roomId = 0
            role = Role.None
            onMic = false
        }
    }

    /**
     * Dispatches on the view instance itself, so the bound fields must already hold the clicked
     * buttons.
     */
    override fun onClick(v: View?) {
        when (v) {
            createRoom -> {
                when (role) {
                    // A Guest cannot create a room, but a Liver can create again.
                    Role.Guest -> tip("你现在是观众")
                    else -> {
                        requestPermissionThen {
                            present.createRoom(liveRoomId)
                                    .subscribeBy(onError = {
                                        it?.printStackTrace()
                                        tip("开播失败, ${it?.message}")
                                    }, onNext = {
                                        roomId = it
                                        role = Role.Liver
                                        tip("create room: ${it}")
                                        if (!cameraControl.cameraOn) {
                                            cameraControl.enableCamera(true)
                                            cameraControl.cameraOn = true
                                        }
                                        refreshStatus()
                                    })
                        }
                    }
                }
            }
            joinRoom -> {
                when (role) {
                    // A Liver cannot join as a Guest; role None or Guest may join.
                    Role.Liver -> tip("你现在是主播")
                    else -> {
                        requestPermissionThen {
                            present.joinRoom(liveRoomId)
                                    .subscribeBy(onStart = {
                                        tip("正在加入...")
                                    }, onError = {
                                        it?.printStackTrace()
                                        tip("加入房间失败, ${it?.message}")
                                    }, onNext = {
                                        roomId = it
                                        role = Role.Guest
                                        tip("join room: ${it}")
                                        refreshStatus()
                                    })
                        }
                    }
                }
            }
            inviteUp -> {
                // The invite always targets this fixed guest id.
                val id = "guest_001"
                present.sendInvite(id)
                        .subscribeBy(onNext = {
                            tip("已邀请 $id 上麦")
                        })
            }
            inviteClose -> {
                val id = "guest_001"
                present.cancelInvite(id)
                        .subscribeBy(onNext = {
                            tip("已将 $id 踢下麦")
                        })
            }
        }
    }

    override fun onLoadStart() {
    }

    /**
     * Called from outside; until it runs, every use of present fails.
     */
    override fun setPresenter(presenter: LiveContract.Presenter) {
        present = presenter
    }

    override fun onError(failed: Boolean, error: Throwable?) {

    }

    fun requestPermissionThen(onGranted: () -> Unit) {
        // RxPermissions emits true only when all four permissions are granted, so one denial
        // blocks the action and shows a tip.
        RxPermissions(this).request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                .subscribeBy(onNext = { granted ->
                    if (granted)
                        onGranted()
                    else
                        tip("必须要有授权, 才能播")
                })
    }
}
