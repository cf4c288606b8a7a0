/*
 * Runs a single voice or video call screen. It reads the caller id, role and live task that were
 * stored in ObjectCache, picks a role-specific RoomViewBase holder, and passes call control to a
 * LiveContract presenter, which calls back through the LiveView methods. The presenter must be
 * supplied through setPresenter before onActivityReady runs, because that method starts the call
 * and builds the holder with it. A ringtone plays while the call rings. showLiveView then stops
 * it, turns video on or off, swaps in the video layout once, starts the duration ticker and
 * requests the order. Speaker and mic clicks go through MediaToggleState to the presenter, the
 * button icons and a wake lock, and onHostDestroy releases them.
 */
package xy.ixbero.vvlive.android.ui.live

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.base.ui.util.DensityUtil
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.ilivesdk.view.AVRootView
import com.tencent.livesdk.ILVLiveManager
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.media.SpeakerCtrl
import xy.ixbero.vvlive.android.model.OrderIdHolder
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.LiveCallManager
import xy.ixbero.vvlive.android.ui.im.TimeFormatter
import xy.ixbero.vvlive.android.ui.order.AddOrderActivity
import xy.ixbero.vvlive.android.user.UserManager
import ixbero.vvlive.android.view.IntervalTimer
import ixbero.vvlive.android.view.UserBadgesView
import ixbero.vvlive.android.view.ViewStateSwitcher

class LiveFragment : LazyFragment(), View.OnClickListener, AttachListener, LiveContract.LiveView {


    @BindView(R.id.avatar)
    internal lateinit var avatar: ImageView

    @BindView(R.id.name)
    internal lateinit var userName: TextView

    @BindView(R.id.user_badges)
    internal lateinit var badgesView: UserBadgesView

    @BindView(R.id.accept)
    internal lateinit var accept: ImageButton

    @BindView(R.id.deny)
    internal lateinit var deny: ImageButton

    @BindView(R.id.status)
    internal lateinit var status: TextView

    @JvmField
    @BindView(R.id.add_order)
    var addOrder: View? = null

    @BindView(R.id.add_order_count)
    internal lateinit var addOrderCount: TextView

    @BindView(R.id.add_order_status)
    internal lateinit var addOrderStatusPanel: View

    @BindView(R.id.audio_ctrl_panel)
    internal lateinit var audioCtrlPanel: View

    @BindView(R.id.timing)
    internal lateinit var timingText: TextView

    @BindView(R.id.mic)
    internal lateinit var switchMic: ImageButton

    @BindView(R.id.speaker)
    internal lateinit var switchSpeaker: ImageButton

    @BindView(R.id.av_root)
    internal lateinit var avRoot: AVRootView

    @BindView(R.id.error)
    internal lateinit var errorText: TextView

    /**
     * Created in initData with the on icon at index 0 and the off icon at index 1, so setState(1)
     * shows the off image.
     */
    private lateinit var speakerBgSwitcher: ViewStateSwitcher
    private lateinit var micBgSwitcher: ViewStateSwitcher

    /**
     * Created lazily from the application context, so the wake lock helper does not depend on the
     * fragment being attached.
     */
    private val screenCtrl: SpeakerCtrl by lazy { SpeakerCtrl(AppComponentHolder.appc.getContext()) }
    private lateinit var presenter: LiveContract.LivePresenter

    private lateinit var userId: String
    private var userRole: Role = Role.None
    /**
     * Set only in onActivityReady from the cached "liveTask" entry; it stays null if the cache
     * held no LiveTask, and then the call counts as voice.
     */
    var liveTask: LiveCallManager.LiveTask? = null
        private set

    private lateinit var user: User
    /**
     * Assigned only in onActivityReady, so clicks, room state changes and order results arriving
     * earlier would reach an uninitialised holder.
     */
    private lateinit var holder: RoomViewBase

    private var timer: TimingTicker? = null

    private var ringtonePlayer: CallRingtonePlayer? = null
    private var videoHolder: LiveVideoHolder? = null

    /**
     * Both flags start true, and the click branches read them before toggling, so each branch acts
     * on the old state.
     */
    private val mediaState = MediaToggleState()

    /**
     * True only when the task's type equals 2; a null task gives false.
     */
    private val isVideoLive: Boolean
        get() = liveTask?.type == 2

    override fun getLayoutId(): Int {
        return R.layout.layout_live_voice
    }

    /**
     * Also called again from showLiveView after the video layout replaces the views, so it must
     * stay safe to repeat: it rebinds ButterKnife, hides the audio panel again and recreates both
     * icon switchers.
     */
    override fun initData() {
        val v = rootView
        if (v != null) {
            ButterKnife.bind(this, v)

            audioCtrlPanel.visibility = View.GONE
            accept.setOnClickListener(this)
            deny.setOnClickListener(this)
            addOrder?.setOnClickListener(this)
            switchSpeaker.setOnClickListener(this)
            switchMic.setOnClickListener(this)

            speakerBgSwitcher = ViewStateSwitcher(switchSpeaker, intArrayOf(R.mipmap.ic_live_speaker_on, R.mipmap.ic_live_speaker_off), true)
            micBgSwitcher = ViewStateSwitcher(switchMic, intArrayOf(R.mipmap.ic_live_mic_on, R.mipmap.ic_live_mic_off), true)
        }
    }

    /**
     * Every click, including accept and deny, is also forwarded to holder.onViewAttached after the
     * branch for that view has run.
     */
    override fun onClick(v: View) {

        if (v === accept) {
            presenter.enterCall()
        } else if (v === deny) {
            presenter.exitCall()
        } else if (v === addOrder) {
            val cache = ObjectCache.getInstance()
            cache.put("orderId", liveTask?.orderId ?: "")
            startActivity(Intent(activity, AddOrderActivity::class.java))
        } else if (v === switchSpeaker) {
            // Turning the speaker off takes the wake lock, and turning it on releases it. onResume
            // follows the same rule.
            if (mediaState.isSpeakerOn) {
                presenter.setSpeakerOn(false)
                switchSpeaker.contentDescription = getText(R.string.live_audio_speaker)

                speakerBgSwitcher.setState(1)

                screenCtrl.acquireWakeLock()
            } else {
                presenter.setSpeakerOn(true)
                switchSpeaker.contentDescription = getText(R.string.live_audio_headerset)

                speakerBgSwitcher.setState(0)

                screenCtrl.releaseWakeLock()
            }

            mediaState.toggleSpeaker()
        } else if (v === switchMic) {
            if (mediaState.isMicOn) {
                presenter.setAudioEnabled(false)
                switchMic.contentDescription = getText(R.string.live_mic_open)

                micBgSwitcher.setState(1)
            } else {
                presenter.setAudioEnabled(true)
                switchMic.contentDescription = getText(R.string.live_mic_close)

                micBgSwitcher.setState(0)
            }

            mediaState.toggleMic()
        }

        // Runs after the matching branch, so the holder sees the click after any presenter call it
        // triggered.
        holder.onViewAttached(v)
    }

    /**
     * Order matters here: the holder needs the presenter, avRoot must be registered with
     * ILVLiveManager before the call starts, and startCall precedes start.
     */
    override fun onActivityReady(bundle: Bundle?) {
        super.onActivityReady(bundle)

        val cache = ObjectCache.getInstance()

        val userId = cache["userID"] as? String
        var role = cache["userRole"] as? Role
        val liveTask = cache["liveTask"] as? LiveCallManager.LiveTask

        // Without a user id there is nothing to call, so the screen closes before any presenter or
        // holder work is done.
        if (userId == null) {
            tip("无效通话")
            if (activity != null) {
                activity?.finish()
            }
        } else {
            this.userId = userId
            // A missing or wrongly typed role falls back to Role.None, which gets the
            // LiveCallPanel holder.
            if (role == null) {
                role = Role.None
            }
            this.userRole = role
            this.liveTask = liveTask

            // Only Role.Liver gets LiverStateView; every other role, None included, gets
            // LiveCallPanel.
            if (role == Role.Liver) {
                holder = LiverStateView(this, presenter)
            } else {
                holder = LiveCallPanel(this, presenter)
            }

            val liveMgr = ILVLiveManager.getInstance()
            liveMgr.setAvVideoView(avRoot)
            avRoot.setGravity(2)
            avRoot.setSubMarginX(16)
            avRoot.setSubMarginY(32)
            //隐藏自己的小窗体
            if (isVideoLive) {
                avRoot.visibility = View.VISIBLE
            } else {
                // For voice calls the root view is hidden and the current user's own view is
                // closed; if no user is logged in, only the hiding happens.
                avRoot.visibility = View.GONE
                val currentUser = UserManager.instance.user
                if (currentUser != null) {
                    avRoot.closeUserView(currentUser.id, 1, true)
                }
            }

            presenter.startCall(this.userId, userRole)

            presenter.start()

            // The call is already started before permissions are requested; if any permission is
            // refused, the activity finishes afterwards.
            requestPermissions { granted ->
                if (!granted) {
                    tip("无权限 ")
                    if (activity != null) {
                        activity?.finish()
                    }
                }
            }

            // debounce keeps only the last OrderIdHolder of a burst, sent once 500 ms pass without
            // a new event. Only an event whose orderId equals this call's task order id triggers a
            // fresh order request.
            RxBus.instance.observeOfType(OrderIdHolder::class.java)
                    .compose(createConsumer<OrderIdHolder>())
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onNext = { order ->
                        val targetId = getTargetId()
                        if (targetId != null && targetId == order.orderId) {
                            presenter.requestOrder()
                        }
                    })

            holder.onLiveStart()

            // The player is created on first use and stays null while the fragment has no context.
            // showLiveView and onHostDestroy stop it.
            obtainRingtonePlayer()?.play()
        }
    }

    /**
     * If the speaker is off, the wake lock is taken again on resume, because the toggle only takes
     * it at click time.
     */
    override fun onResume() {
        super.onResume()
        ILVLiveManager.getInstance().onResume()

        if (!mediaState.isSpeakerOn) {
            screenCtrl.acquireWakeLock()
        }
    }

    override fun onPause() {
        super.onPause()
        ILVLiveManager.getInstance().onPause()
    }

    /**
     * If video is on but no user is logged in, the method returns right after enabling video. The
     * audio panel, the timer and the order refresh then never run.
     */
    fun showLiveView() {
        obtainRingtonePlayer()?.stop()

        if (isVideoLive) {
            presenter.setVideoEnabled(true)
            val currentUser = UserManager.instance.user
                    ?: return

            // If index 0 holds the current user's own view, the two views are swapped and index 0
            // is read again, so the mirror flag applies to whatever view ends up at index 0.
            var minorView = avRoot.getViewByIndex(0)
            if (currentUser.id == minorView.identifier) {
                avRoot.swapVideoView(0, 1)
                minorView.setRendering(true)
                minorView = avRoot.getViewByIndex(0)
            }
            minorView.setMirror(true)

            // The video layout is swapped in only once. Rebinding then re-fills it with the user
            // last passed to showUser, which must already have been set.
            if (videoHolder == null) {
                val newHolder = LiveVideoHolder(context ?: return, R.layout.layout_live_video)
                val rootView = rootView
                if (rootView != null) {
                    newHolder.replaceViewsIn(rootView as ViewGroup)
                }
                videoHolder = newHolder

                // rebind the views of the replaced layout
                initData()
                showUser(user)
            }

        } else {
            presenter.setVideoEnabled(false)
        }

        audioCtrlPanel.visibility = View.VISIBLE
        timingText.visibility = View.VISIBLE
        // The ticker is created once and reused, so a repeat call restarts the same instance.
        if (timer == null) {
            timer = TimingTicker()
        }

        timer?.start()

        // The holder's order is cleared before the request; the fresh result comes back through
        // showOrderResult.
        holder.hideOrderPanel()
        holder.onOrderUpdated(null)
        presenter.requestOrder()
    }

    override fun getTargetId(): String? {
        return liveTask?.orderId
    }

    override fun showOrderResult(order: ServiceOrder) {
        holder.onOrderUpdated(order)
    }

    /**
     * obtainRingtonePlayer may create a player here only to stop it, which keeps this safe if no
     * ringtone ever played.
     */
    override fun onHostDestroy(activity: Activity?) {
        presenter.stop()
        timer?.stop()
        obtainRingtonePlayer()?.stop()
        screenCtrl.releaseWakeLock()
    }

    override fun onLoadStart() {}

    override fun onError(active: Boolean, throwable: Throwable?) {}

    override fun setPresenter(presenter: LiveContract.LivePresenter) {
        this.presenter = presenter
    }

    /**
     * Returns null while the fragment has no context, and otherwise creates the player on first
     * use and reuses it after that.
     */
    private fun obtainRingtonePlayer(): CallRingtonePlayer? {
        if (ringtonePlayer == null && context != null) {
            ringtonePlayer = CallRingtonePlayer(context!!)
        }
        return ringtonePlayer
    }

    fun enableEarpiece() {
        screenCtrl.releaseWakeLock()
    }

    override fun showUser(user: User) {
        this.user = user

        // The image is requested at 56 dp square, and the default avatar is used both while
        // loading and on failure.
        val newRequest = AppComponentHolder.appc.getGlideRequests().load(user.getHeadImageUrl())
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .override(DensityUtil.dp(56), DensityUtil.dp(56))
        newRequest.into(avatar)

        userName.text = user.nickname
        badgesView.bindUser(user)
    }

    /**
     * Holder updates must run on the main thread. From any other thread, an empty Completable
     * re-posts the same call to the main thread, and that second call takes the first branch and
     * reads the presenter's command state then.
     */
    override fun setRoomState(state: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val cmdState = presenter.getCmdState()
            holder.onStateChanged(state, cmdState)
        } else {
            Completable.complete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onComplete = {
                        this.setRoomState(state)
                    })
        }
    }

    /**
     * An empty text hides the error view instead of showing a blank one.
     */
    override fun showError(throwable: Throwable?, text: String) {
        if (text.isNotEmpty()) {
            errorText.text = text
            errorText.visibility = View.VISIBLE
        } else {
            errorText.visibility = View.GONE
        }
    }

    override fun onSessionClosed() {
        activity?.finish()
    }

    /**
     * RxPermissions emits one combined result, true only when every listed permission is granted.
     * Nothing happens, and onResult is never called, when the fragment has no activity.
     */
    fun requestPermissions(onResult: (granted: Boolean) -> Unit) {
        activity?.run {
            RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA,
                            Manifest.permission.WAKE_LOCK,
                            Manifest.permission.MODIFY_AUDIO_SETTINGS)
                    .subscribeBy(onNext = { granted ->
                        onResult.invoke(granted)
                    })
        }
    }

    /**
     * Ticks every 1000 ms and shows the elapsed time passed to onTick, formatted by TimeFormatter.
     */
    private inner class TimingTicker : IntervalTimer(1000) {

        override fun onTick(ms: Long) {
            timingText.text = TimeFormatter.formatDuration((ms).toInt())
        }

        override fun onFinish() {}
    }

    /**
     * Holds only the button state. Callers keep it in step by toggling after they have acted on
     * the current value.
     */
    private class MediaToggleState {
        private var speakerOn = true
        private var micOn = true

        val isSpeakerOn: Boolean
            get() = speakerOn

        val isMicOn: Boolean
            get() = micOn

        fun toggleSpeaker() {
            speakerOn = !speakerOn
        }

        fun toggleMic() {
            micOn = !micOn
        }
    }
}
