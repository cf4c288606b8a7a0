/*
 * Drives the screen of a voice chat room with one host seat, eight numbered seats, a scrolling
 * chat list, gift and face panels, and passcode dialogs. The fragment is the view side of
 * ChatRoomContract: initData binds views and builds the Seat objects, onActivityReady injects the
 * presenter, starts it and picks a seat controller, and later presenter callbacks fill seats, chat
 * rows and dialogs. Outgoing text, face and random-face messages are built off the main thread as
 * TIMMessage objects and handed to presenter.sendMessage. Incoming messages become ChatMessageItem
 * rows in MessageAdapter, and ScrollHelper keeps the list pinned to the bottom unless the user has
 * scrolled away. Most calls to userController are guarded by dataLoaded, because presenter and
 * lifecycle callbacks can arrive before onActivityReady has created it.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.support.transition.TransitionManager
import android.support.v4.app.FragmentActivity
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.jakewharton.rxbinding2.view.RxView
import com.tencent.TIMCustomElem
import com.tencent.TIMFaceElem
import com.tencent.TIMMessage
import com.trello.rxlifecycle2.LifecycleTransformer
import app.json.JsonUtils as GsonQuick
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.withAlpha
import org.jetbrains.anko.wrapContent
import retrofit2.HttpException
import java.io.File
import java.util.concurrent.TimeUnit
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.Actionable
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.BackHandler
import xy.ixbero.android.base.app.hideSoftInput
import xy.ixbero.android.base.app.showSoftInput
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.app.SingleFragmentActivity
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.supplier.Supplier
import xy.ixbero.android.im.LiveRoomController
import xy.ixbero.android.message.model.TimMessageWrapper as ChatMsg
import xy.ixbero.android.message.model.SenderTextBody as FaceBody
import xy.ixbero.android.message.model.MessagePayload as MessageData
import xy.ixbero.android.message.model.FaceMessageDecoder
import xy.ixbero.android.message.model.TextBody
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.util.ErrorCodeException as ImException
import xy.ixbero.vvlive.android.util.SpanBuilder
import xy.ixbero.vvlive.android.ui.TextStyles as TextViewStyles
import xy.ixbero.vvlive.android.user.UserCache
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.model.UserHolder as UserUpdatedEvent
import xy.ixbero.vvlive.android.media.music.MusicPlayer
import xy.ixbero.vvlive.android.model2.RandomValue
import xy.ixbero.vvlive.android.model2.Banner as RoomWidget
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.MotionInfo as BroadcastGift
import xy.ixbero.vvlive.android.enums.WebpLoader as FaceBitmaps
import xy.ixbero.vvlive.android.enums.RoomNotice as GiftNotice
import xy.ixbero.vvlive.android.enums.Room as RoomInfoModel
import xy.ixbero.vvlive.android.enums.ShareInfo as RoomShare
import xy.ixbero.vvlive.android.enums.Seat
import xy.ixbero.vvlive.android.face.cache.WebpConfig as Face
import xy.ixbero.vvlive.android.face.cache.FaceCache as FaceManager
import xy.ixbero.vvlive.android.gift.model.GiftManager as GiftAnimManager
import xy.ixbero.vvlive.android.gift.model.GiftItem
import xy.ixbero.vvlive.android.gift.model.GiftMessage as GiftMotion
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.MusicConfig
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.stat.StatFrom
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.LoadingDialog
import xy.ixbero.vvlive.android.ui.BottomOptionsDialogFragment
import xy.ixbero.vvlive.android.ui.ShareAdapter
import xy.ixbero.vvlive.android.ui.user.ReportActivity
import ixbero.vvlive.android.view.IndentGoneLayout as IndentFrameLayout
import ixbero.vvlive.android.view.IndentTextView
import ixbero.vvlive.android.view.PasscodeView
import ixbero.vvlive.android.view.UserBadgesView
import ixbero.vvlive.android.view.ViewStateSwitcher
import xy.ixbero.vvlive.android.view.chat.BossView
import xy.ixbero.vvlive.android.view.chat.SeatView
import xy.ixbero.vvlive.android.view.drawable.SolidColorDrawable

/**
 * Fragment that acts as the room view, the back handler and the seat listener at once. View fields
 * are bound in initData, and presenter, hostSeat and userController become usable only after
 * onActivityReady.
 */
class ChatRoomFragment : LazyFragment(), Actionable, AttachListener,
    BackHandler, Seat.SeatListener, ChatRoomContract.ChatRoomView {
    /**
     * Character limit for one chat line, checked only in rooms the current user does not host; for
     * example, 141 characters are refused with a toast that shows the actual length.
     */
    private val maxInputLength = 140
    /**
     * Assigned by the ChatRoomComponent injection in onActivityReady; any use before that throws
     * because it is lateinit.
     */
    lateinit var presenter: ChatRoomContract.ChatPresenter
    /**
     * Read in showMusicMix, onLiveStateChanged and onHostDestroy; onHostDestroy touches it only
     * after dataLoaded is true.
     */
    lateinit var musicMix: MusicMixFragment
    /**
     * Supplies the context for dialogs and the support fragment manager for every panel this
     * fragment shows.
     */
    lateinit var hostAct: FragmentActivity
    /**
     * Two-state mic icon: state 0 shows the mic-on image and state 1 the mic-off image, and the
     * mic click handler reads curState to decide which way to toggle.
     */
    lateinit var micBgSwitcher: ViewStateSwitcher
    /**
     * Created on the first showLoading call and reused for every later call.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Spins the background-music button while music plays; MusicListener starts and stops it, and
     * onPause clears its animation.
     */
    private lateinit var musicRotation: SpinnerAnimator

    @BindView(R.id.rootView)
    lateinit var rootLayout: FrameLayout
    @BindView(R.id.show_room_info)
    lateinit var showRoomInfo: View
    @BindView(R.id.more)
    lateinit var more: View
    @BindView(R.id.upLive)
    lateinit var upLive: Button
    @BindView(R.id.voice)
    lateinit var micMute: ImageView
    @BindView(R.id.new_msg_alert)
    lateinit var newMsgAlert: Button
    @BindView(R.id.gift)
    lateinit var gift: ImageView
    @BindView(R.id.chat_input)
    lateinit var chatInput: View
    @BindView(R.id.input)
    lateinit var inputView: EditText
    @BindView(R.id.send)
    lateinit var send: View
    @BindView(R.id.chat_list)
    lateinit var chatList: RecyclerView

    @BindView(R.id.seat1)
    lateinit var seat1: SeatView

    @BindView(R.id.seat2)
    lateinit var seat2: SeatView

    @BindView(R.id.seat3)
    lateinit var seat3: SeatView

    @BindView(R.id.seat4)
    lateinit var seat4: SeatView

    @BindView(R.id.seat5)
    lateinit var seat5: SeatView

    @BindView(R.id.seat6)
    lateinit var seat6: SeatView

    @BindView(R.id.seat7)
    lateinit var seat7: SeatView

    @BindView(R.id.seat8)
    lateinit var seat8: SeatView

    @BindView(R.id.host)
    lateinit var seatHost: SeatView

    @BindView(R.id.bg_music)
    lateinit var bgMusic: ImageButton

    /**
     * The eight regular seat views in layout order; element i carries seatIndex i + 1.
     */
    private lateinit var seatViews: Array<SeatView>

    /**
     * One Seat per entry of seatViews, in the same order, so seatPool[i] belongs to the view whose
     * seatIndex is i + 1. The host seat is kept apart in hostSeat.
     */
    lateinit var seatPool: List<Seat>
        private set

    @BindView(R.id.host_name)
    lateinit var hostName: TextView

    @BindView(R.id.popularity)
    lateinit var popularity: TextView

    @BindView(R.id.contribution)
    lateinit var contribution: TextView

    @BindView(R.id.send_face)
    lateinit var sendFace: View

    @BindView(R.id.send_button)
    lateinit var sendButton: View

    @BindView(R.id.godList)
    lateinit var godsListLayout: LinearLayout

    @BindView(R.id.ctrl_panel)
    lateinit var ctrlPanel: LinearLayout


    /**
     * Wraps seatHost with index 0 and the HOST role; built in onActivityReady and never part of
     * seatPool.
     */
    lateinit var hostSeat: Seat
        private set
    /**
     * True when the signed-in user equals the room's host; it chooses the seat controller, unlocks
     * the music button and lifts the chat length limit.
     */
    var isHostRoom: Boolean = false
        private set
    /**
     * Becomes true in onActivityReady right after userController is assigned; callbacks test it
     * before touching userController or musicMix.
     */
    private var dataLoaded: Boolean = false

    /**
     * HostMicPresenter or HostChatRoomPresenter, chosen by isHostRoom in onActivityReady; seat
     * clicks, mic toggles and most presenter events are forwarded to it.
     */
    private lateinit var userController: MicSeatPresenter

    /**
     * While true, taps on free seats are ignored; onActivityReady resets it to false.
     */
    private var isCtrlPanelAnimated = false
    /**
     * Records that onToolbarReady came before the room data, so onActivityReady replays the layout
     * pass.
     */
    private var layoutPending: Boolean = false

    /**
     * A single instance, handed to musicMix each time the music panel opens.
     */
    private val musicListener = MusicListener()

    /**
     * Installed on the avatar of each numbered seat, so the clicked view's parent is normally the
     * SeatView. A filled seat opens its user's card, a free seat asks to seat the current user, a
     * BEAN seat goes to the controller, and any other state does nothing.
     */
    private val onClickListener = View.OnClickListener { view ->
        val parent = (view as? SeatView) ?: view.parent
        if (parent is SeatView) {
            // Converts the view's 1-based seat number into a seatPool index, for example seat3
            // (seatIndex 3) maps to seatPool[2].
            val seat = seatPool[parent.seatIndex - 1]
            when (seat.state) {
                Seat.SeatState.FILLED -> {
                    val user = seat.getUser()
                    if (user != null) {
                        userController.showUserCard(user, parent, seat)
                    }
                }
                Seat.SeatState.FREE -> if (!isCtrlPanelAnimated) {
                    val user = UserManager.instance.user
                    if (user != null) {
                        userController.takeSeat(user, parent, seat)
                    }
                }
                Seat.SeatState.BEAN -> userController.onBeanSeatClick(seat)
                else -> {
                }
            }
        }
    }

    /**
     * Debounces scroll-to-bottom requests after new chat rows and holds the auto-scroll flag.
     */
    private val scrollHelper = ScrollHelper()

    /**
     * Watches drags on the chat list and handles taps on the new-message button, which turns
     * auto-scroll back on.
     */
    private val scrollListener = ScrollListener()

    /**
     * Built on first use by showWidgets and attached over rootLayout.
     */
    private val roomWidget: FloatingChatPanel by lazy {
        FloatingChatPanel(hostAct ?: throw IllegalStateException("fragment not attached"), rootLayout)
    }

    /**
     * Built on first use, which is onResume's resume call; onToolbarReady later sets its top
     * margin.
     */
    private val giftCallboard: GiftCallboard by lazy {
        GiftCallboard(hostAct ?: throw IllegalStateException("fragment not attached 2"), rootLayout)
    }

    /**
     * Gift animation queue. onActivityReady starts it, showGiftMotion feeds it, and onHostDestroy
     * finishes it when data had loaded.
     */
    private val giftAnimations: GiftAnimationQueue by lazy {
        GiftAnimationQueue(hostAct)
    }

    private val extFragment: RoomRankTabsFragment by lazy {
        RoomRankTabsFragment()
    }

    /**
     * Built on the first loadBossList call. It appends a BossView of three avatars plus a trailing
     * more icon to godsListLayout and makes the whole strip open the rank tabs; because the
     * delegate is lazy, these views and the listener are added once.
     */
    private val bossShower: BossView by lazy {
        val activity = hostAct ?: throw IllegalStateException("empty chatRoom context")
        val ui = BossView(activity)
        val layout = godsListLayout
        ui.showKing = true
        ui.kingOffset = ui.dip(4)
        ui.itemCount = 3
        ui.kingOffset = ui.dip(4)
        ui.itemDivider = ui.dip(3)
        ui.layoutParams = LinearLayout.LayoutParams(wrapContent, matchParent)
        layout.addView(ui)
        layout.imageView {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            layoutParams = LinearLayout.LayoutParams(dip(30), matchParent)
            setImageResource(R.mipmap.ic_room_more)
        }
        godsListLayout.setOnClickListener {
            inputView.hideSoftInput()
            chatInput.visibility = View.INVISIBLE
            showExtFragment()
        }
        ui
    }

    private val giftFragment: GiftListFragment by lazy {
        GiftListFragment()
    }

    /**
     * Receives the gift panel's selection and turns it into sent gifts.
     */
    private val onGiftGiven: OnGiftGiven by lazy {
        OnGiftGiven()
    }

    /**
     * Bitmap provider shared by the seat face animations started in showFaceMessage and
     * showGifFaceMessage.
     */
    private val faceImageProvider = FaceBitmaps.RecyclingBitmapProvider()

    private val facePanel: FacePickerDialog by lazy {
        FacePickerDialog()
    }

    /**
     * Sends the face chosen in the face picker through sendFace.
     */
    private val faceListener: FacePickerDialog.OnFaceSelectedListener by lazy {
        object : FacePickerDialog.OnFaceSelectedListener {
            override fun onFaceSelected(face: Face) {
                sendFace(face)
            }
        }
    }

    /**
     * Replaced by a new instance on every showBottomOptions call that finds it not added.
     */
    private var bottomOptions: OptionsDialog = OptionsDialog()

    private val roomInfoFragment: RoomNoticeDialog by lazy {
        RoomNoticeDialog()
    }

    private val passcode: PasscodeFragment by lazy {
        PasscodeFragment()
    }

    // mode 1: entering a locked room, mode 2: setting the room passcode
    private val passcodeListener = object : PasscodeFragment.PasscodeCallback {
        // Leaving the entry prompt closes the room, because mode 1 guards entry into a locked
        // room; cancelling in setting mode only closes the dialog.
        override fun onCancel() {
            if (passcode.mode == 1) {
                finishRoom()
            }
        }

        // In entry mode, any typed character clears the wrong-passcode status shown after a failed
        // attempt.
        override fun onPasscodeChanged(view: PasscodeView, code: String) {
            if (passcode.mode == 1 && code.isNotEmpty()) {
                passcode.hideStatus()
            }
        }

        // Mode 2 sends the code as the room's new passcode; every other mode uses it to try
        // entering the room.
        override fun onPasscodeComplete(view: PasscodeView, code: String) {
            if (passcode.mode == 2) {
                presenter.setPasscode(code)
            } else {
                presenter.enterWithPasscode(code)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_chat_room
    }

    /**
     * Actionable hook; it reruns the seat-panel layout pass.
     */
    override fun perform() {
        onToolbarReady()
    }

    override fun showToast(msg: String) {
        tip(msg)
    }

    /**
     * Binds views and builds seats only when rootView exists. The options menu, the up-live
     * button, the chat list and the click streams are set up in every case. Seat views get
     * listeners here, but those listeners go through userController, which is only assigned later
     * in onActivityReady.
     */
    override fun initData() {
        val view = rootView
        if (view != null) {
            ButterKnife.bind(this, view)
            bgMusic.visibility = View.GONE
            bgMusic.setOnClickListener { showMusicMix() }
            musicRotation = SpinnerAnimator(bgMusic)
            showRoomInfo.setOnClickListener { showRoomInfoFragment() }
            micBgSwitcher =
                    ViewStateSwitcher(micMute, intArrayOf(R.mipmap.ic_live_mic_on, R.mipmap.ic_live_mic_off), true)
            micBgSwitcher.setActive(false)

            seatViews = arrayOf(seat1, seat2, seat3, seat4, seat5, seat6, seat7, seat8)
            for (index in seatViews.indices) {
                val seatView = seatViews[index]
                // Seat views are numbered from 1; number 0 is kept for the host seat set below.
                seatView.seatIndex = index + 1
                seatView.avatar.setOnClickListener(onClickListener)
            }
            seatHost.seatIndex = 0
            seatHost.onlyHeader = true
            // The host seat opens the room host's card, read from the presenter at tap time, so it
            // follows room updates.
            seatHost.setOnClickListener {
                val directHost = presenter.getRoom().host
                if (directHost != null) {
                    userController.showUserCard(directHost, seatHost, hostSeat)
                }
            }

            val seats = ArrayList<Seat>(seatViews.size)
            for (seatView in seatViews) {
                val seat = Seat(seatView)
                seat.setSeatListener(this)
                seats.add(seat)
            }
            seatPool = seats
            // The third numbered seat shows its own add icon.
            seatPool[2].setAddIconRes(R.mipmap.ic_seat_cp_xin)
            ctrlPanel.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            ctrlPanel.dividerDrawable = SolidColorDrawable(UiConfig.cacheSize)
            // One ScrollListener serves both as the new-message button's click handler and as the
            // list's scroll observer.
            newMsgAlert.setOnClickListener(scrollListener)
            chatList.addOnScrollListener(scrollListener)
        }

        setHasOptionsMenu(true)
        setupUpLive()
        setupChatList()
        bindClickEvents()
    }

    /**
     * Pushes the seat panel down to the activity's content top, and pushes the gift callboard and
     * music button down to the bottom of the activity's hitRect. When the activity is not a
     * ChatRoomActivity, each value falls back to UiConfig.cacheSize + UiConfig.defaultAvatarSize.
     * Before dataLoaded it only sets layoutPending, so onActivityReady can run it again.
     */
    fun onToolbarReady() {
        if (!dataLoaded) {
            layoutPending = true
        } else {
            val view = rootView
            if (view != null) {
                layoutPending = false
                val mainView = view.findViewById<View>(R.id.seats_panel)
                val top = (activity as? ChatRoomActivity)?.getContentTop()
                        ?: UiConfig.cacheSize + UiConfig.defaultAvatarSize
                val params = mainView.layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = top
                mainView.layoutParams = params
                val bottom = (activity as? ChatRoomActivity)?.hitRect?.bottom
                        ?: UiConfig.cacheSize + UiConfig.defaultAvatarSize
                giftCallboard.setTopMargin(bottom)
                val musicParams = bgMusic.layoutParams as? ViewGroup.MarginLayoutParams
                if (musicParams != null) {
                    musicParams.topMargin = bottom
                    bgMusic.layoutParams = musicParams
                }
            }
        }
    }

    /**
     * Room setup, in an order that matters. The room object and optional passcode are read from
     * ObjectCache, and a missing room ends the activity. The presenter is injected before setup
     * and start, hostSeat is built before any presenter callback can look seats up, and
     * userController is assigned before dataLoaded becomes true.
     */
    public override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        val chatRoom = ObjectCache.getInstance().get("chatRoom") as? RoomInfoModel
        if (chatRoom == null) {
            showToast("房间信息异常")
            activity?.finish()
            return
        }
        val password = ObjectCache.getInstance().get("chatRoomPss") as? String
        val roomKey = StatFrom.getFromOrDefault("other")
        // Starts loading faces early; the result is discarded and only the FaceManager side effect
        // is kept.
        FaceManager.instance.loadFaces().subscribeBy()
        @Suppress("UNCHECKED_CAST")
        (activity as Supplier<ChatRoomComponent>).get().inject(this)
        val seat = Seat(seatHost)
        seat.setLabelText("房主")
        seat.setRole(Seat.SeatRole.HOST)
        hostSeat = seat
        // The eighth numbered seat is the BOSS seat; showRoomInfo applies the same role again for
        // index 8.
        seatPool.last().setRole(Seat.SeatRole.BOSS)
        isHostRoom = UserManager.instance.user == chatRoom.host

        presenter.setup(chatRoom, password)
        presenter.start()
        giftAnimations.onStart()
        // Rooms not hosted by the current user get HostMicPresenter, and hosted rooms get
        // HostChatRoomPresenter.
        userController = if (!isHostRoom)
            HostMicPresenter(this, presenter)
        else
            HostChatRoomPresenter(this, presenter)
        // Set before userController.start so that callbacks raised during start already pass the
        // dataLoaded checks.
        dataLoaded = true
        userController.start()

        StatTracker.trackRoomEnter(roomKey, chatRoom.id)
        if (isHostRoom) {
            bgMusic.visibility = View.VISIBLE
        }

        isCtrlPanelAnimated = false
        if (isCtrlPanelAnimated) {
            val parent = ctrlPanel.parent as ViewGroup
            TransitionManager.beginDelayedTransition(
                    parent,
                    android.support.transition.AutoTransition()
            )
            ctrlPanel.visibility = View.GONE
        }

        // Replays a layout pass that onToolbarReady postponed while data was not yet loaded.
        if (layoutPending) {
            onToolbarReady()
        }

        // Profile updates posted on RxBus refresh matching chat rows; bindToLifecycle ends the
        // subscription with the lifecycle.
        RxBus.instance.observeOfType(UserUpdatedEvent::class.java)
                .compose(bindToLifecycle<UserUpdatedEvent>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { event -> updateUser(event.user) })
    }

    /**
     * Points every chat row whose user equals the updated user at the new object, then refreshes
     * the list once, and only if something matched.
     */
    private fun updateUser(user: User) {
        val adapter = getChatAdapter() ?: return
        val underlying = adapter.items
        var changed = false
        if ((underlying != null)) {
            for (item in underlying) {
                if ((user == item.user)) {
                    item.user = user
                    changed = true
                }
            }
        }
        if (changed) {
            adapter.notifyDataSetChanged()
        }
    }


    /**
     * Resumes the room manager, the gift callboard and the music spinner; the seat controller
     * resumes only after data has loaded.
     */
    override fun onResume() {
        super.onResume()

        ChatRoomManager.tryResume()
        giftCallboard.resume()
        if (dataLoaded) {
            userController.resume()
        }
        musicRotation.resume()
    }

    override fun onPause() {
        super.onPause()

        giftCallboard.pause()
        if (dataLoaded) {
            userController.pause()
        }
        musicRotation.clearAnimation()
    }

    /**
     * Prefers the lifecycle transformer from a LifecycleActivity host and falls back to the
     * fragment's own when there is none.
     */
    override fun <T> bindToLifecycle(): LifecycleTransformer<T> {
        val activity = activity
        if ((activity is LifecycleActivity)) {
            val binder = activity.createConsumer<T>()
            if ((binder != null)) {
                return binder
            }
        }
        return super.bindToLifecycle()
    }

    /**
     * Tears down in stages: the controller, presenter and gift animations only if they were
     * started, then the header decoration's bitmap, then the music panel. The loop checks at most
     * four decorations, and stops at a null entry or at any exception from an index past the end.
     */
    override fun onHostDestroy(activity: Activity?) {
        if (dataLoaded) {
            userController.destroy()
            presenter.destroy()
            giftAnimations.onFinish()
        }

        val v = chatList
        for (i in 0..3) {
            try {
                val decoration = v.getItemDecorationAt(i) ?: break
                if ((decoration is HeaderDecoration)) {
                    decoration.recycle()
                }
            } catch (e: Exception) {
                break
            }

        }
        if (dataLoaded) {
            musicMix.onHostDestroy(activity)
            musicMix.setPlaybackCallback(null)
        }
        musicRotation.stop()
    }


    /**
     * While a room is entered, Back sends the task to the background and minimizes the room
     * instead of closing it, and returns true to consume the key; otherwise Back is left to the
     * default handling.
     */
    override fun handleBack(activity: Activity?): Boolean {
        var pausedToBackground = false
        if (LiveRoomController.isEnterRoom()) {
            activity?.moveTaskToBack(false)
            presenter.minimize()
            pausedToBackground = true
        }
        return pausedToBackground
    }

    override fun onCreateOptionsMenu(
            menu: Menu,
            inflater: MenuInflater?
    ) {
        inflater?.inflate(R.menu.menu_chat_room, menu)
    }

    /**
     * Consumes every menu item, including unknown ones, because it always returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_close -> {
                userController.onMenuClicked(R.id.menu_close)
            }
            R.id.more -> showMoreMenu()
        }

        return true
    }

    /**
     * Bottom sheet with two options: position 0 shares the room and position 1 opens the report
     * screen for it. A close-button callback and any other position do nothing.
     */
    fun showMoreMenu() {
        val fm = fragmentManager ?: return

        val listener = { position: Int ->
            if (position != android.R.id.closeButton) {
                when (position) {
                    0 -> presenter.share()
                    1 -> {
                        val context = context
                        if ((context != null)) {
                            ReportActivity.startRoomReport(
                                    context,
                                    presenter.getRoom()
                            )
                        }
                    }
                }
            }
        }

        BottomOptionsDialogFragment.Builder()
            .setOptions(listOf("分享房间", "举报房间"))
            .setCallback(listener)
            .show(fm)
    }

    /**
     * The first call creates bossShower and its views through the lazy delegate, then fills it
     * with the avatars the presenter emits.
     */
    private fun loadBossList() {
        presenter.loadBossAvatars()
            .subscribeBy(onNext = { avatars -> bossShower.setAvatarUrls(avatars, false) })
    }

    /**
     * Shows the rank tabs in the activity's fragment container, or in android.R.id.content when
     * the host is not a SingleFragmentActivity. commitAllowingStateLoss lets this run even after
     * state has been saved.
     */
    private fun showExtFragment() {
        val host = hostAct
        val supportFm = host.supportFragmentManager
        if (!extFragment.isAdded) {
            val container = (host as? SingleFragmentActivity)?.getContainerId() ?: android.R.id.content
            supportFm.beginTransaction()
                .replace(container, extFragment, RoomRankTabsFragment.TAG)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Send-button taps are throttled to one per 300 ms. They open the input bar with focus and
     * keyboard unless public chat is muted and the user is not a manager.
     */
    private fun bindClickEvents() {
        RxView.clicks(sendButton)
            .compose(bindToLifecycle<Any>())
            .throttleFirst(300L, TimeUnit.MILLISECONDS)
            .subscribeBy(onNext = {
                if (!presenter.isManager() && presenter.getRoom().isPublicMuted()) {
                    showToast("房间禁止公屏发言")
                } else {
                    chatInput.visibility = View.VISIBLE
                    inputView.requestFocus()
                    inputView.showSoftInput()
                }
            })

        RxView.clicks(sendFace)
            .compose(bindToLifecycle<Any>())
            .throttleFirst(300L, TimeUnit.MILLISECONDS)
            .subscribeBy(onNext = { showFacePanel() })

        // A Back key inside the input and a tap on the input overlay both close the input bar;
        // merging them means they share one 300 ms throttle.
        RxView.keys(inputView) { event -> event.keyCode == KeyEvent.KEYCODE_BACK }
            .map<Any> { Unit }
            .mergeWith(RxView.clicks(chatInput))
            .compose(bindToLifecycle<Any>())
            .throttleFirst(300L, TimeUnit.MILLISECONDS)
            .subscribeBy(onNext = {
                inputView.clearFocus()
                inputView.hideSoftInput()
                chatInput.visibility = View.INVISIBLE
            })

        // Only the IME send action sends, but the listener returns true for every action and so
        // consumes them all.
        inputView.setOnEditorActionListener { _, actionId, _ ->
            if ((actionId == EditorInfo.IME_ACTION_SEND)) {
                sendInputText()
            }
            true
        }
        (view?.findViewById<View>(R.id.inputParent) as View)
            .addOnLayoutChangeListener { _, _, top, _, _, _, oldTop, _, _ ->
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("on layout change $top $oldTop")
                }
                if ((top > oldTop)) {
                    inputView.clearFocus()
                    chatInput.visibility = View.INVISIBLE
                }
            }
        // The inline send button is not throttled, unlike the other buttons.
        RxView.clicks(send)
            .compose(bindToLifecycle<Any>())
            .subscribe { sendInputText() }
    }

    /**
     * Up-live taps are throttled to one per second. The host toggles live state, a listener who is
     * not seated asks for any seat (no view or seat given), and a seated listener leaves the seat.
     */
    private fun setupUpLive() {
        RxView.clicks(upLive)
            .compose(bindToLifecycle<Any>())
            .throttleFirst(1L, TimeUnit.SECONDS)
            .subscribeBy(onNext = {
                if (isHostRoom) {
                    userController.toggleLive()
                } else if (!presenter.isOnSeat()) {
                    val user = UserManager.instance.user
                    if ((user != null)) {
                        userController.takeSeat(user, null, null)
                    }
                } else {
                    presenter.leaveSeat()
                }
            })

        // A banned mic shows a toast unless the user is a manager; otherwise the switcher state
        // decides the new mic state. When logging is enabled, every tap also plays the entry
        // banner for the current user.
        micMute.setOnClickListener {
            if (!presenter.isManager() && presenter.isMicBanned()) {
                showToast("当前麦位已被房主封禁")
            } else {
                val value = micBgSwitcher.curState == 1 // state 1 shows the mic off: a tap turns it on
                userController.setMicOn(value)
            }

            if (Logger.isLogEnabled()) {
                showUserEnter(UserManager.instance.user!!)
            }
        }

        more.setOnClickListener { userController.showMore() }
        RxView.clicks(gift)
            .compose(bindToLifecycle<Any>())
            .throttleFirst(300L, TimeUnit.MILLISECONDS)
            .subscribe { showGiftPanel(null) }
    }

    /**
     * Empty input does nothing. Outside hosted rooms, text over maxInputLength is kept in the box
     * and the length is reported. On success the box is cleared and closed.
     */
    private fun sendInputText() {
        if (inputView.text.isNotEmpty()) {
            if (!isHostRoom
                    && inputView.text.length > maxInputLength
            ) {
                val message =
                        "输入内容超过" + maxInputLength + "个字。(" + inputView.text.length + ')'.toString()
                showToast(message)
                return
            }

            sendTextMsg(inputView.text.toString())
            inputView.setText(null as CharSequence?)
            inputView.clearFocus()
            inputView.hideSoftInput()
            chatInput.visibility = View.INVISIBLE
        }
    }

    /**
     * Starts with an empty list (initial capacity 32) and attaches the fading header decoration
     * that onHostDestroy later recycles.
     */
    private fun setupChatList() {
        val messages = ArrayList<ChatMessageItem>(32)
        chatList.adapter = MessageAdapter(activity!!, messages)
        chatList.layoutManager = LinearLayoutManager(context)
        chatList.addItemDecoration(HeaderDecoration(chatList))
    }

    private fun getChatAdapter(): MessageAdapter? {
        return chatList.adapter as MessageAdapter?
    }

    /**
     * Loads the gift catalogue and opens the gift panel; user, when not null, is preselected as
     * the recipient.
     */
    fun showGiftPanel(user: User?) {
        RoomStateManager.loadGifts()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { throwable -> showGiftLoadError(throwable) },
                onNext = { gifts -> showGiftList(gifts, user) })
    }

    /**
     * Turns a plain Exception into an ApiException when ApiError.fromException recognises it, so
     * server error codes get their message; other errors keep their own type for the toast.
     */
    private fun showGiftLoadError(throwable: Throwable) {
        val e = when (throwable) {
            is ApiException -> throwable
            is Exception -> ApiError.fromException(throwable)?.let { ApiException(it, throwable) }
                    ?: throwable
            else -> throwable
        }

        when (e) {
            is ApiException -> showToast("加载礼物失败 (" + ErrorMessages.getMessage(e.error.errcode) + ")")
            is HttpException -> showToast("加载礼物失败 - " + e.code() + " " + e.message())
            is ImException -> showToast("加载礼物失败 - " + e.code)
            else -> showToast("加载礼物失败")
        }
    }

    /**
     * The recipient list is the host first, then seated users in seat order, and selectedUserPos
     * is the recipient's index in it, or -1. For example, with the host, user A on seat 2 and user
     * B on seat 5, choosing B gives position 2. The capacity of 9 covers the host plus eight
     * seats.
     */
    private fun showGiftList(list: List<GiftItem>, submallGiftRecipient: User?) {
        var selectedUserPos = -1
        val seatedUsers = ArrayList<User>(9)

        val host = presenter.getRoom().host
        if ((host != null)) {
            seatedUsers.add(host)
            if (submallGiftRecipient == host) {
                selectedUserPos = 0
            }
        }
        for (seat in seatPool) {
            val user = seat.getUser()
            if ((user != null)) {
                seatedUsers.add(user)
                if (submallGiftRecipient == user) {
                    selectedUserPos = seatedUsers.size - 1
                }
            }
        }

        val giftFragment = giftFragment
        if (!giftFragment.isAdded) {
            giftFragment.bind(
                this.presenter.getRoom(),
                list,
                seatedUsers,
                selectedUserPos,
                onGiftGiven
            )
            giftFragment.show(hostAct.supportFragmentManager, "GIFT")
        }
    }

    /**
     * Opens the face picker once faces are loaded, unless it is already showing.
     */
    fun showFacePanel() {
        FaceManager.instance.loadFaces()
            .compose(bindToLifecycle<List<Face>>())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { animList ->
                if (!facePanel.isAdded) {
                    val panel = facePanel
                    panel.setFaces(animList, faceListener)
                    panel.show(hostAct.supportFragmentManager, "faces")
                }
            })
    }

    /**
     * Builds a badge, nickname and entry-text banner, places it at the chat list's top on the
     * right edge, and slides it in from one root-width to the right over 250 ms. The end action
     * removes it from rootLayout once the slide finishes.
     */
    override fun showUserEnter(user: User) {
        val ctx = context ?: return
        val layout = LinearLayout(ctx).apply {
            backgroundResource = R.drawable.bg_msg_chat_pop
            gravity = Gravity.CENTER
            horizontalPadding = dip(8)
            verticalPadding = dip(8)
            customView<UserBadgesView>(R.style.UserBadges_IM) {
                bindUser(user)
            }
            textView {
                text = user.nickname
                horizontalPadding = dip(4)
                verticalPadding = dip(4)
                TextViewStyles.singleLineStyle(this)
                maxEms = 12
            }
            textView {
                // An RGB value with full alpha added through withAlpha(255).
                textColor = 0xFFBB11.withAlpha(255)
                text = "进入了房间"
            }
        }
        // Aligns the banner with the chat list's top inside rootLayout by adding the parent's top
        // to the list's own top.
        val parentTop = (chatList.parent as? View)?.top ?: 0
        val params = FrameLayout.LayoutParams(wrapContent, wrapContent)
        params.topMargin = parentTop + chatList.top
        params.rightMargin = activity!!.dip(12)
        params.gravity = Gravity.END
        layout.translationX = rootLayout.width.toFloat()
        rootLayout.addView(layout, params)
        val task = {
            (layout.parent as? ViewGroup)?.removeView(layout)
            Unit
        }
        layout.animate().translationX(0f)
                .setDuration(250L)
                .setInterpolator(FastOutSlowInInterpolator())
                .withEndAction(task)
                .start()
    }

    /**
     * Ignored while an options sheet is already added; otherwise a fresh sheet is built with the
     * given labels and callback.
     */
    fun showBottomOptions(
            option: Array<String>,
            onItemClick: (Int) -> Unit
    ) {
        if (!bottomOptions.isAdded) {
            bottomOptions = OptionsDialog() // a sheet builds its buttons once (BaseDialogFragment keeps its view)
            bottomOptions.setOptions(option, onItemClick)
            val activity = activity
            if (activity != null)
                bottomOptions.show(activity.supportFragmentManager, "bottomOp")
        }
    }

    /**
     * Opens the room notice dialog unless it is already showing.
     */
    private fun showRoomInfoFragment() {
        if (!roomInfoFragment.isAdded) {
            roomInfoFragment.show(hostAct.supportFragmentManager, "roomInfo")
        }
    }

    /**
     * Registers musicListener before showing the music panel, so playback start and end drive the
     * spinner and the presenter.
     */
    private fun showMusicMix() {
        if (!musicMix.isAdded) {
            val host = hostAct
            val supportFm = host.supportFragmentManager
            val container = (host as? SingleFragmentActivity)?.getContainerId() ?: android.R.id.content
            musicMix.setPlaybackCallback(musicListener)
            supportFm.beginTransaction()
                .replace(container, musicMix, "music")
                .commitAllowingStateLoss()
        }
    }

    /**
     * When the changed seat concerns the current user and the seat is now unmuted, the mic is
     * switched on, provided data has loaded.
     */
    override fun onSeatChanged(seat: Seat, gagged: User?) {
        if (UserManager.instance.isCurrentUser(gagged) && seat.isUnmuted() && dataLoaded) {
            userController.setMicOn(true)
        }
    }

    override fun setMicOn(enabled: Boolean) {
        if (dataLoaded) {
            userController.setMicOn(enabled)
        }
    }

    /**
     * Reports false until the seat controller exists.
     */
    override fun isMicOn(): Boolean {
        return if (dataLoaded) userController.isMicOn() else false
    }

    /**
     * Creates the loading dialog once and reuses it on later calls.
     */
    override fun showLoading() {
        (loadingDialog ?: LoadingDialog(hostAct, "请稍候...")
            .apply {
                loadingDialog = this
            }).show()
    }

    /**
     * Dismisses any loading dialog and, if asked, toasts a message chosen by error type.
     * Independently of showError, an ApiException with errcode 400601 makes the presenter request
     * a passcode.
     */
    override fun dismissLoading(showError: Boolean, e: Throwable?) {
        loadingDialog?.dismiss()
        if (showError) {
            when (e) {
                is ApiException -> showToast("房间异常 (" + ErrorMessages.getMessage(e.error.errcode) + ")")
                is HttpException -> showToast("房间异常 - " + e.code() + " " + e.message())
                is ImException -> showToast("房间异常 - " + e.code)
                else -> showToast("房间异常")
            }
        }
        if (e is ApiException) {
            when (e.error.errcode) {
                400601 -> presenter.requestPasscode()
            }
        }
    }

    /**
     * Chooses the reaction by error type and by whether this was a first entry or a refresh.
     * Blocking dialogs that finish the room are used only on first entry; refresh failures that
     * nothing else handled end in the reconnect dialog. The seat controller is told about every
     * failure once data has loaded.
     */
    override fun onEnterFailed(e: Throwable?, forRefresh: Boolean) {
        val stub = hostAct
        var content = ""
        var handled = false
        when (e) {
            is ApiException -> {
                when (e.error.errcode) {
                    // For these three codes, a first entry shows a non-cancelable dialog whose OK
                    // closes the room; a refresh leaves handled false, so the message goes to the
                    // reconnect dialog instead.
                    400602, 400605, 400618 -> {
                        content = (if (!forRefresh) "无法加入房间。" else "无法重新连上房间。") + " (" +
                                ErrorMessages.getMessage(e.error.errcode) + ")"
                        if (!forRefresh) {
                            CustomDialog.Builder(stub)
                                .setCancelable(false)
                                .setTitle(R.string.dialog_title_tip)
                                .setMessage(content)
                                .setPositiveButton(R.string.dialog_btn_ok, DialogInterface.OnClickListener { _, _ -> this.finishRoom() })
                                .show()
                            handled = true
                        }
                    }
                    // If the passcode dialog is up it shows the wrong-code state; otherwise the
                    // dialog is opened. Both first entry and refresh count as handled.
                    400604 -> {
                        if (passcode.isAdded) {
                            passcode.showWrongPass()
                        } else {
                            showPasscodeInput()
                        }
                        handled = true
                    }
                }
            }
            is ImException -> {
                content =
                        (if (!forRefresh) "无法连上房间，房间可能已关闭"
                        else "无法重新连上房间,可能已关闭。") + " (" + e.code + ")"
                if (!forRefresh) {
                    CustomDialog.Builder(stub)
                        .setCancelable(false)
                        .setTitle(R.string.dialog_title_tip)
                        .setMessage(content)
                        .setPositiveButton(R.string.dialog_btn_ok, DialogInterface.OnClickListener { _, _ -> finishRoom() })
                        .show()
                    handled = true
                }
            }
        }

        // A failed first entry that nothing handled shows nothing here; a failed refresh offers
        // reconnect, with a default text when no message was built.
        if (!handled && forRefresh) {
            showReconnectDialog(if (!content.isEmpty()) content else "重新连接房间失败。")
        }

        if (dataLoaded) {
            userController.onEnterFailed(e, forRefresh)
        }
    }

    /**
     * Applies a room snapshot. It updates the activity header, binds mic 0 to the host seat, sets
     * the host user in a post to the seat view's queue, and updates the popularity and
     * contribution labels. Seats with no matching mic keep their previous mic and user. For
     * listeners, a disabled mic maps to permission 1 and otherwise to 0. The boss avatars are
     * reloaded last.
     */
    override fun showRoomInfo(chatRoom: RoomInfoModel) {
        val a = hostAct
        if ((a is ChatRoomActivity)) {
            a.bindRoom(chatRoom, chatRoom.userCount)
        }
        hostSeat.mic = chatRoom.findMic(0)
        hostSeat.view.post {
            val pos = hostSeat
            val hostUser = chatRoom.host
            if ((hostUser != null)) {
                pos.setUser(hostUser)
                hostName.text = pos.getLabelText() + ": " + hostUser.nickname
            }
        }

        popularity.text = "人气: " + chatRoom.popularity
        // A contribution of zero or less shows the ranking label instead of a number.
        if (chatRoom.contribution > 0) {
            contribution.text = "贡献: " + chatRoom.contribution
        } else {
            contribution.text = "排行"
        }

        for (seat in seatPool) {
            val present = chatRoom.findMic(seat.getIndex())
            if ((present != null)) {
                seat.mic = present
                seat.setUser(present.user)
                seat.refreshVoiceStatus()
            }
            if (seat.getIndex() == 8) {
                seat.setRole(Seat.SeatRole.BOSS)
            }
        }
        if (dataLoaded && !isHostRoom) {
            val user = UserManager.instance.user
            // With no signed-in user the check runs with an empty id.
            val userId = user?.id ?: ""
            val disableAudio =
                    presenter.isMicDisabled(userId)
            userController.setPermission(if (disableAudio) 1 else 0)
        }
        loadBossList()
    }

    /**
     * Index 0 means the host seat; any other index is looked up among the numbered seats, and a
     * miss returns null (logged when logging is on).
     */
    override fun findSeatByIndex(seatIndex: Int): Seat? {
        if (seatIndex != 0) {
            val seat = seatPool
                    .firstOrNull { it.getIndex() == seatIndex }
            if (seat == null && Logger.isLogEnabled()) {
                Logger.getDefault().warn("No matched seat found by index: $seatIndex")
            }
            return seat
        }
        return hostSeat
    }

    /**
     * An empty id never matches; the host seat's id returns hostSeat, and any other id is searched
     * among the numbered seats.
     */
    override fun findSeatByMicId(micId: String): Seat? {
        if (micId.isEmpty()) {
            return null
        }
        if (micId != hostSeat.getId()) {
            val seat = seatPool
                    .firstOrNull { it.getId() == micId }
            if (seat == null && Logger.isLogEnabled()) {
                Logger.getDefault().warn("No matched seat found with id: $micId")
            }
            return seat
        }
        return hostSeat
    }

    /**
     * An empty id returns null, and the room host's id returns hostSeat. When the room has no
     * host, the comparison never matches, so every id is searched among the numbered seats.
     */
    override fun findSeatByUserId(userId: String): Seat? {
        if (userId.isEmpty()) {
            return null
        }
        if (userId != presenter.getRoom().host?.id) {
            val seat = seatPool
                    .firstOrNull { it.getUser()?.id == userId }
            if (seat == null && Logger.isLogEnabled()) {
                Logger.getDefault().warn("No user $userId found on any seat ")
            }
            return seat
        }
        return hostSeat
    }

    /**
     * Entry mode: the dialog cannot be dismissed by Back or an outside tap, so the only ways out
     * are a correct code or cancel, and cancel closes the room. It uses the child fragment
     * manager.
     */
    override fun showPasscodeInput() {
        if (!passcode.isAdded) {
            passcode.isCancelable = false
            passcode.mode = 1
            passcode.listener = passcodeListener
            passcode.show(childFragmentManager, "passcode")
        }
    }

    /**
     * Closes any open passcode dialog and toasts the new lock state read from the room.
     */
    override fun onRoomLockChanged() {
        if (passcode.isAdded) {
            passcode.dismissAllowingStateLoss()
        }

        if (presenter.getRoom().isLocked()) {
            showToast("房间加锁成功")
        } else {
            showToast("房间已解锁")
        }
    }

    /**
     * Setting mode: cancelable, and a completed code is sent as the new room passcode.
     */
    fun showPasscodeSetting() {
        if (!passcode.isAdded) {
            passcode.isCancelable = true
            passcode.mode = 2
            passcode.listener = passcodeListener
            passcode.show(childFragmentManager, "passcode")
        }
    }

    /**
     * Only payload types 200 and above become chat rows. Type 201 maps to row type 1, 202 to 2,
     * and 200 or any other value to 3. The text body is zipped with the sender's profile from
     * UserCache, so the row appears only after the profile loads, and load errors drop it
     * silently.
     */
    override fun showMessage(msg: ChatMsg) {
        if ((msg.payloadType < 200)) {
            return
        }
        val role = when (msg.payloadType) {
            200 -> 3
            201 -> 1
            202 -> 2
            else -> 3
        }

        val text = Observable.just(msg.payload)
            .map { data -> data.getDataAs(TextBody::class.java)?.text ?: "" }
        Observable.just(msg.message)
            .flatMap { message -> UserCache.loadUser(message.sender) }
            .zipWith(text, BiFunction<User, CharSequence, ChatMessageItem> { user, content ->
                ChatMessageItem(role, user, content, null)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { }, onNext = { item ->
                getChatAdapter()?.addItem(item)
                scrollHelper.scrollToBottom()
            })
    }

    /**
     * Messages without a known face fall back to showMessage, and type 2 faces go to
     * showGifFaceMessage. Other faces play their animation on the sender's seat when the sender is
     * seated, and add a picture row (type 5) whose image is the first available of preFile,
     * pubFile and animFile.
     */
    override fun showFaceMessage(msg: ChatMsg) {
        val timMessage = msg.message ?: return
        val sender = timMessage.sender ?: return
        if (!msg.hasFace()) {
            showMessage(msg)
            return
        }
        val faceMsg = FaceManager.instance.getFace(msg.faceIndex)
        if (faceMsg == null) {
            showMessage(msg)
        } else if (faceMsg.type == 2) {
            showGifFaceMessage(msg)
        } else {
            val image: File? = faceMsg.preFile ?: faceMsg.pubFile ?: faceMsg.animFile
            val seat = findSeatByUserId(sender)
            if ((seat != null)) {
                val file = faceMsg.animFile
                if ((file != null)) {
                    // Plays the animation on the seat; completion clears the seat's face drawable
                    // again.
                    FaceBitmaps.load(file, 2, faceImageProvider)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onComplete = { seat.setFaceDrawable(null) },
                            onNext = { drawable -> seat.setFaceDrawable(drawable) })
                }
            }
            UserCache.loadUser(sender)
                .map { user ->
                    ChatMessageItem(5, user, "[/" + faceMsg.name + "]", null).apply { extra = image }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { }, onNext = { item ->
                    getChatAdapter()?.addItem(item)
                    scrollHelper.scrollToBottom()
                })
        }
    }

    /**
     * Handles random faces. The sender is taken from the payload body when it carries a user,
     * which lets locally built messages name the current user. The decoded random value picks a
     * frame file that replaces the row image, and the seat animation ends on that frame.
     */
    fun showGifFaceMessage(msg: ChatMsg) {
        val timMessage = msg.message ?: return
        var sender = timMessage.sender ?: return
        if (!msg.hasFace()) {
            showMessage(msg)
            return
        }
        val face = FaceManager.instance.getFace(msg.faceIndex) ?: run {
            showMessage(msg)
            return
        }
        var image: File? = face.preFile ?: face.pubFile ?: face.animFile
        val data = msg.payload
        if (data != null) {
            val body = data.getDataAs(FaceBody::class.java)
            if (body != null) {
                val user = body.sender
                if (user != null) {
                    sender = user.id
                }
            }
        }
        val seat = findSeatByUserId(sender)
        val randomValue = FaceMessageDecoder.decodeFace(msg)
        var asset: File? = null
        if (randomValue != null) {
            asset = face.getFrameFile(randomValue.value)
            if (asset != null) {
                image = asset
            }
        }

        // the chat line waits for the random face animation to play
        var delayed = false
        // The chat row is delayed by 1000 ms only when a seat animation actually starts, meaning
        // the sender is seated and both the frame and animation files exist.
        if (seat != null && asset != null) {
            val gifAssets = face.animFile
            if (gifAssets != null) {
                delayed = true
                FaceManager.instance.createAnimation(gifAssets, 1, faceImageProvider, asset)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onComplete = { seat.setFaceDrawable(null) },
                        onNext = { drawable -> seat.setFaceDrawable(drawable) })
            }
        }

        // Row type 6 marks a random-face row, which the adapter draws at 42×42 dp instead of
        // 32×32.
        val ob = UserCache.loadUser(sender)
                .compose(bindToLifecycle<User>())
                .map { user ->
                    ChatMessageItem(6, user, "[/" + face.name + "]", null).apply { extra = image }
                }
        (if (delayed) ob.delay(1000L, TimeUnit.MILLISECONDS) else ob)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { }, onNext = { item ->
                    getChatAdapter()?.addItem(item)
                    scrollHelper.scrollToBottom()
                })
    }

    /**
     * showPcBtn gates the first-join work: it closes any passcode dialog, prefetches both gift
     * catalogues together on the io scheduler with results ignored, posts the room notice and
     * loads the widgets. The controller is informed in every case once data has loaded.
     */
    override fun onRoomJoined(showPcBtn: Boolean) {
        if (showPcBtn) {
            if (passcode.isAdded) {
                passcode.dismissAllowingStateLoss()
            }
            Observable.zip(
                    RoomStateManager.loadGifts(),
                    GiftAnimManager.instance.loadGifts(),
                    BiFunction<Any, Any, Unit> { _, _ -> }
            )
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onNext = { })

            showRoomNotice()
            presenter.loadWidgets()
        }

        if (dataLoaded) {
            userController.onJoined(showPcBtn)
        }
    }

    /**
     * When the host goes off mic, background music playback is set and the spinner stops. With mic
     * music enabled, a listener's music button appears only while that listener is on mic.
     */
    override fun onLiveStateChanged(onMic: Boolean) {
        if (dataLoaded) {
            userController.onLiveChanged(onMic)

            if (isHostRoom && !onMic) {
                musicMix.setPlayback(true)
                musicRotation.stop()
            }

            // With mic music enabled, a listener leaving the mic also gets its music state reset
            // and the music button hidden.
            if (MusicConfig.isMicMusicEnabled() && !isHostRoom) {
                if (!onMic) {
                    musicMix.setPlayback(true)
                    musicRotation.stop()
                    bgMusic.visibility = View.GONE
                } else {
                    bgMusic.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Events about the current user are ignored. For online arrivals a coloured entry line is
     * added; the controller hears about every other user once data has loaded.
     */
    override fun onUserEntered(user: User, onlineModel: Boolean) {
        if (user != UserManager.instance.user) {
            if (onlineModel) {
                presenter.onUserEnter(user)

                val builder = SpanBuilder()
                builder.appendColored(0xFFFFFFFF.toInt(), user.nickname + " ")
                builder.appendColored(0xFFFFBB11.toInt(), "进入房间")
                val enterText = builder.build()
                val msgItem = ChatMessageItem(4, user, enterText, null)
                getChatAdapter()?.addItem(msgItem)
                scrollHelper.scrollToBottom()
            }

            if (dataLoaded) {
                userController.onUserEntered(user, onlineModel)
            }
        }

    }

    override fun finishRoom() {
        activity?.finish()
    }

    /**
     * All notices are added in one batch, so the adapter's size cap is checked once.
     */
    override fun showGiftNotices(notices: List<GiftNotice>) {
        val msgItems = notices
                .map { ChatMessageItem(2, null, it.notice, null) }
        getChatAdapter()?.addItems(msgItems)
        scrollHelper.scrollToBottom()
    }

    override fun shareRoom(shareRoom: RoomShare) {
        val stub = hostAct
        ShareAdapter(stub, shareRoom.toShareModel()).showDialog()
    }

    /**
     * Leaves the room before showing a non-cancelable dialog whose only button closes the screen.
     */
    override fun showKickedDialog(message: String) {
        val stub = hostAct
        presenter.leaveRoom()
        CustomDialog.Builder(stub)
                .setCancelable(false)
                .setTitle(R.string.dialog_title_tip)
                .setMessage(message)
                .setPositiveButton(R.string.btn_quit_room, DialogInterface.OnClickListener { _, _ -> this.finishRoom() })
                .show()
    }

    /**
     * Non-cancelable dialog: the negative button exits the room and the positive button asks the
     * presenter to reconnect.
     */
    fun showReconnectDialog(content: String) {
        CustomDialog.Builder(hostAct)
                .setCancelable(false)
                .setTitle(R.string.dialog_title_tip)
                .setMessage(content)
                .setNegativeButton(R.string.btn_quit_room, DialogInterface.OnClickListener { _, _ ->
                    presenter.exitRoom()
                })
                .setPositiveButton(R.string.btn_reconn_room, DialogInterface.OnClickListener { _, _ ->
                    presenter.reconnect()
                })
                .show()
    }

    /**
     * Builds the line "sender 送给 receiver count个 gift", leaving out a missing sender or receiver.
     * It adds the line as a type 4 row with sender filled in, so tapping it opens the sender's
     * card, then queues the animation and tells the controller.
     */
    override fun showGiftMotion(motion: GiftMotion) {
        val builder = SpanBuilder()
        val sender = motion.sender
        if (sender != null) {
            builder.appendColored(0xFFFFBD08.toInt(), sender.nickname)
        }
        builder.append(" 送给 ")
        val receiver = motion.receiver
        if (receiver != null) {
            builder.appendColored(0xFFFFBD08.toInt(), receiver.nickname)
        }
        builder.append(" ")
        builder.appendColored(0xFFF55467.toInt(), motion.count.toString())
        builder.append("个 ")
        builder.appendColored(0xFFF55467.toInt(), motion.gift.name)
        val msg = builder.build()
        val entity = ChatMessageItem(4, null, msg, motion.sender)
        getChatAdapter()?.addItem(entity)
        scrollHelper.scrollToBottom()
        giftAnimations.onRoomEntered(motion)

        if (dataLoaded) {
            userController.onGift(motion)
        }
    }

    /**
     * Posts the room notice as a type 1 row, using the default notice string when the room's
     * notice is null or empty.
     */
    override fun showRoomNotice() {
        val announce: CharSequence? = presenter.getRoom().notice

        val item = if (announce == null || announce.length == 0) {
            ChatMessageItem(1, null, getString(R.string.default_room_notice), null)
        } else {
            ChatMessageItem(1, null, presenter.getRoom().notice, null)
        }
        getChatAdapter()?.addItem(item)
        scrollHelper.scrollToBottom()
    }

    override fun showOnlineUsers(users: List<User>?) {
        if (dataLoaded) {
            userController.onUsers(users)
        }
    }

    /**
     * Widgets are always replaced; the panel shows for a non-empty list and hides for an empty
     * one.
     */
    override fun showWidgets(giftPlays: List<RoomWidget>) {
        roomWidget.setChatItems(giftPlays)
        if ((!giftPlays.isEmpty())) {
            roomWidget.show()
        } else {
            roomWidget.hide()
        }
    }

    /**
     * Stops the running marquee before queueing the new broadcast gift.
     */
    override fun showBroadcastGift(gift: BroadcastGift) {
        giftCallboard.stopCurrentMarquee()
        giftCallboard.enqueueGift(gift)
    }

    /**
     * Builds a type 204 message off the main thread. It holds a custom element with the JSON
     * payload (the current user as sender) and a face element whose data is the JSON random value.
     * It is sent and then shown locally through showFaceMessage, which routes type 2 faces to
     * showGifFaceMessage.
     */
    override fun sendRandomFace(face: Face, value: RandomValue) {
        Observable.fromCallable {
            val msg = TIMMessage()
            val msgData = MessageData()
            msgData.groupId = presenter.getGroupId()
            msgData.type = 204

            val textBody = FaceBody("[/" + face.name + "]")
            textBody.sender = UserManager.instance.user
            msgData.data = textBody

            val custom = TIMCustomElem()
            custom.data = GsonQuick.getGson().toJson(msgData).toByteArray()

            custom.ext = "vvchatroom".toByteArray()
            val random = TIMFaceElem()
            random.index = face.id
            random.data = GsonQuick.getGson().toJson(value).toByteArray()
            msg.addElement(custom)
            msg.addElement(random)
            msg.sender = UserManager.instance.user?.id
            ChatMsg(msg)
        }.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { e ->
                    e.message?.let { this@ChatRoomFragment.presenter.sendMessage(it) }
                    this@ChatRoomFragment.showFaceMessage(e)
                })
    }


    /**
     * Adds a raw-text row (type 4) and requests a scroll.
     */
    fun appendText(format: CharSequence, user: User?) {
        val adapterItem = ChatMessageItem(4, user, format, null)
        getChatAdapter()?.addItem(adapterItem)
        scrollHelper.scrollToBottom()
    }

    /**
     * Role 1 shows both a toast and a chat line; any other role shows only the line about removed
     * rights. The role value is then passed on as the controller permission.
     */
    override fun onRoleChanged(role: Int) {
        val console = SpanBuilder()
        if (role == 1) {
            showToast("您已被房主设为管理员")
            console.appendColored(0xFFFFBD08.toInt(), "您已被房主设为管理员")
        } else {
            console.appendColored(0xFFFFBD08.toInt(), "您的管理员权限已移除")
        }
        appendText(console.build(), null as User?)
        if (dataLoaded) {
            userController.setPermission(role)
        }
    }

    /**
     * Whitespace-only text is dropped. Other text is wrapped as a type 200 payload in a custom
     * element, built on the computation scheduler and handed to the presenter; no row is added
     * locally here.
     */
    private fun sendTextMsg(text: String) {
        val trimmed = text.trim()
        if (trimmed.isNotEmpty()) {
            Observable.fromCallable {
                val msg = TIMMessage()
                val messageData = MessageData()
                messageData.groupId = presenter.getGroupId()

                messageData.type = 200

                messageData.data = TextBody(text)
                val content = TIMCustomElem()

                content.data = GsonQuick.getGson().toJson(messageData).toByteArray()

                content.ext = "vvchatroom".toByteArray()

                msg.addElement(content)
                msg
            }.subscribeOn(Schedulers.computation())
                    .subscribeBy(onNext = { e ->
                        this@ChatRoomFragment.presenter.sendMessage(e)
                    })
        }
    }

    /**
     * Type 2 faces go to the presenter's roll instead of being sent directly; other faces become a
     * type 203 message with a text body and a face element carrying the face id.
     */
    private fun sendFace(b: Face) {
        if (b.type == 2) {
            presenter.rollFace(b)
            return
        }
        Observable.fromCallable {
            val msg = TIMMessage()

            val messageData = MessageData()
            messageData.groupId = presenter.getGroupId()
            messageData.type = 203

            val body = TextBody("[/" + b.name + "]")
            messageData.data = body
            val content = TIMCustomElem()
            content.data = GsonQuick.getGson().toJson(messageData).toByteArray()
            content.ext = "vvchatroom".toByteArray()

            val face = TIMFaceElem()
            face.index = b.id
            msg.addElement(content)
            msg.addElement(face)
            msg
        }.subscribeOn(Schedulers.computation())
                .subscribeBy(onNext = { e ->
                    this@ChatRoomFragment.presenter.sendMessage(e)
                })
    }

    /**
     * Turns one gift-panel selection into one GiftMotion per receiver. Count and hitCount both get
     * the chosen count; each motion is sent, and it is also shown locally unless the gift is
     * random.
     */
    private inner class OnGiftGiven : GiftListFragment.GiftSelectListener {

        override fun onGiftSelected(gift: GiftItem, receivers: List<User>, count: Int) {
            for (user in receivers) {
                val motion = GiftMotion()
                motion.gift = gift
                motion.count = count
                motion.hitCount = count
                motion.sender = UserManager.instance.user
                motion.receiver = user

                presenter.sendGift(motion)

                if (!gift.isRandomGift)
                    showGiftMotion(motion)
            }
        }
    }

    /**
     * Tracks whether the user dragged the chat list, switches auto-scroll off while they read
     * older rows, and back on when they return to the bottom or tap the alert.
     */
    private inner class ScrollListener : RecyclerView.OnScrollListener(),
            View.OnClickListener {
        private var userScrolled = false

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        }

        override fun onScrollStateChanged(
                v: RecyclerView,
                newState: Int
        ) {
            when (newState) {
                // State 0 is RecyclerView's idle state. After a drag, auto-scroll comes back only
                // if the last row is visible, for example the last visible position 49 with 50
                // items.
                0 -> if (userScrolled) {
                    val layout = chatList.layoutManager as? LinearLayoutManager
                    if (layout != null && layout.findLastVisibleItemPosition() == layout.itemCount - 1) {
                        userScrolled = false
                        scrollHelper.setAutoScroll(true)
                    }
                }
                // State 1 is dragging: auto-scroll stops, so new rows raise the alert instead of
                // moving the list.
                1 -> {
                    userScrolled = true
                    scrollHelper.setAutoScroll(false)
                }
            }
        }

        /**
         * A tap on the alert resumes auto-scroll, jumps to the newest row and hides the alert.
         */
        override fun onClick(v: View) {
            userScrolled = false
            scrollHelper.setAutoScroll(true)
            scrollHelper.scrollToBottom()
            hideNewMsgAlert()
        }

        /**
         * Fades the alert in from 0.2 alpha only when it is not already visible, so repeated
         * messages do not restart the fade.
         */
        fun showNewMsgAlert() {
            if ((newMsgAlert.visibility != View.VISIBLE)) {
                newMsgAlert.visibility = View.VISIBLE
                newMsgAlert.alpha = 0.2f
                newMsgAlert.animate().alpha(1f).start()
            }
        }

        fun hideNewMsgAlert() {
            newMsgAlert.visibility = View.GONE
        }
    }

    /**
     * Coalesces scroll requests: each call cancels the pending one and reposts it 300 ms later, so
     * five rows within 100 ms cause one smooth scroll. When auto-scroll is off, the new-message
     * alert is shown instead.
     */
    private inner class ScrollHelper : Runnable {
        private var autoScroll = true

        fun setAutoScroll(yes: Boolean) {
            autoScroll = yes
        }

        fun scrollToBottom() {
            chatList.removeCallbacks(this)
            if (autoScroll) {
                chatList.postDelayed(this, 300L)
            } else {
                scrollListener.showNewMsgAlert()
            }
        }

        /**
         * Scrolls to the adapter's last position at the moment the delayed task runs, not when it
         * was posted.
         */
        override fun run() {
            val adapter = getChatAdapter()
            if (adapter != null) {
                chatList.smoothScrollToPosition(adapter.itemCount - 1)
            }
        }
    }

    /**
     * One chat row. type picks the rendering, with 1 to 4 for text rows and 5 or 6 for picture
     * rows. user can be swapped by updateUser, sender is the click fallback when user is null, and
     * extra holds the picture for types 5 and 6.
     */
    class ChatMessageItem(
            val type: Int,
            var user: User?,
            val message: CharSequence,
            val sender: User? = null
    ) {
        var extra: Any? = null

        companion object
    }

    /**
     * Chat adapter with a size cap. It chooses a text or picture layout from the row type and
     * hands taps to the holders.
     */
    internal inner class MessageAdapter(context: Context, list: List<ChatMessageItem>) :
            BaseRecyclerAdapter<ChatMessageItem, MessageViewHolder>(context, list) {

        // once the list grows past messageCap, only the newest entries from messageSoftCap on are kept
        private val messageCap = 200
        /**
         * Half of messageCap, here 100: the index the kept tail starts from when trimming.
         */
        private val messageSoftCap = messageCap / 2
        private val imageLoader: ImageLoader = AppComponentHolder.appc.getGlideRequests()

        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ): MessageViewHolder {
            return createHolder(parent, viewType)
        }

        override fun onBindViewHolder(
                holder: MessageViewHolder,
                position: Int
        ) {
            bindItem(holder, position)
        }

        /**
         * The size is checked before adding, so the list can reach 201 rows. On the next add, rows
         * from index 100 up are kept (101 rows), the new row is appended for 102, and the list
         * jumps straight to the end.
         */
        override fun addItem(data: ChatMessageItem) {
            val items = items
            if (items != null) {
                if (items.size > messageCap) {
                    val trimmed = ArrayList<ChatMessageItem>(items.subList(messageSoftCap, items.size))
                    trimmed.add(data)
                    setItems(trimmed)
                    chatList.scrollToPosition((trimmed.size - 1))
                } else {
                    super.addItem(data)
                }
            }
        }

        /**
         * Same trim as addItem, but the whole batch is appended after trimming, so a large batch
         * can push the list well above the cap.
         */
        override fun addItems(data: List<ChatMessageItem>) {
            val items = items
            if (items != null) {
                if (items.size > messageCap) {
                    val trimmed = ArrayList<ChatMessageItem>(items.subList(messageSoftCap, items.size))
                    trimmed.addAll(data)
                    setItems(trimmed)
                    chatList.scrollToPosition((trimmed.size - 1))
                } else {
                    super.addItems(data)
                }
            }
        }


        /**
         * Types 5 and 6 use layout 2, which has a picture. Every other type uses layout 1, and a
         * missing item uses 0, which also gets a text-only holder.
         */
        override fun getItemViewType(position: Int): Int {
            val chatMessageItem = getItem(position) as ChatMessageItem? ?: return 0
            return if (chatMessageItem.type != 5 && chatMessageItem.type != 6) 1 else 2
        }

        /**
         * Builds the row in code: a padded bubble holding the badges and an indented bold text
         * view, with an ImageView added for picture rows. Only view type 2 produces a
         * PicViewHolder.
         */
        fun createHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val label = LinearLayout(context).apply {
                horizontalPadding = UiConfig.cacheSize
                verticalPadding = UiConfig.cacheSize
                gravity = Gravity.CENTER_VERTICAL
                orientation = LinearLayout.HORIZONTAL
                backgroundResource = R.drawable.bg_msg_chat
                layoutParams = RecyclerView.LayoutParams(wrapContent, wrapContent).apply {
                    leftMargin = UiConfig.cacheSize
                    bottomMargin = dip(4)
                    topMargin = dip(4)
                }
            }
            val content = IndentFrameLayout(label.context)
            content.indentGonePadding = content.dip(6)
            content.customView<UserBadgesView>(R.style.UserBadges_IM) {
                id = R.id.user_badges
            }.layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                rightMargin = content.dip(6)
            }
            content.customView<IndentTextView> {
                id = R.id.text
                val padding = dip(6)
                setPadding(padding, padding, padding, padding)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(0xE0FFFFFF.toInt())
                setLineSpacing(6f, lineSpacingMultiplier)
                textSize = 12f
            }.layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent)
            label.addView(content)
            if (viewType == 2) {
                label.imageView {
                    id = R.id.pic
                    minimumHeight = dip(32)
                    minimumWidth = dip(32)
                }
            }
            return if (viewType == 2) PicViewHolder(label) else MessageViewHolder(label)
        }

        /**
         * Text rows (types 1 to 4) each use their own writer or raw text and stop there. Picture
         * rows show a sender prefix and load extra at 42×42 dp for type 6 or 32×32 dp for type 5.
         * The cast to PicViewHolder depends on getItemViewType giving those types layout 2.
         */
        fun bindItem(holder: MessageViewHolder, index: Int) {
            val item = getItem(index) as ChatMessageItem? ?: return
            holder.badges.bindUser(item.user)
            if ((item.type != 5) && (item.type != 6)) {
                when (item.type) {
                    1 -> holder.text.buildText(RoomNoticeWriter(item))

                    2 -> holder.text.buildText(SystemNoticeWriter(item))

                    3 -> holder.text.buildText(UserMessageWriter(item))

                    4 -> holder.text.setRawText(item.message)
                }
                return
            }
            holder.text.buildText(SenderPrefixWriter(item))

            var width = 42
            val height: Int
            if (item.type == 6) {
                height = 42
            } else {
                height = 32
                width = 32
            }

            imageLoader.load(item.extra).placeholder(R.drawable.ic_default_pic).override(
                    holder.itemView.context.dip(width), holder.itemView.context.dip(height)
            ).into((holder as PicViewHolder).pic)

        }

    }

    /**
     * Holder shared by both layouts. Tapping a row opens the card of its user, or of its sender
     * when there is no user, but never the current user's own card.
     */
    internal open inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val badges: UserBadgesView = itemView.findViewById(R.id.user_badges)

        val text: IndentTextView = itemView.findViewById<View>(R.id.text) as IndentTextView

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val adapterPos = adapterPosition
            // A row that is being removed or rebound has no adapter position and is ignored.
            if (adapterPos == RecyclerView.NO_POSITION) {
                return
            }
            val adapter = getChatAdapter() ?: return
            val item = adapter.getItem(adapterPos) as ChatMessageItem?
            if ((item != null)) {
                val user = item.user ?: item.sender
                if ((user != null) && !UserManager.instance.isCurrentUser(user)) {
                    userController.showUserCard(user, null, null)
                }
            }
        }
    }

    private inner class PicViewHolder(itemView: View) : MessageViewHolder(itemView) {

        val pic: ImageView = itemView.findViewById(R.id.pic)

    }

    /**
     * Draws a band over the top of the chat list that fades rows out. About 1.5 s after the list
     * attaches, the window background behind that band is copied into a bitmap and multiplied with
     * a white-to-transparent vertical gradient.
     */
    private class HeaderDecoration(view: RecyclerView) : RecyclerView.ItemDecoration(),
            View.OnAttachStateChangeListener, Runnable {

        private var userDecor: Bitmap? = null

        private var root: View? = null

        /**
         * Height of the band in pixels, used for the rect, the bitmap and the gradient.
         */
        private val headerHeightEm = 100f

        private val headerRect = RectF()

        private val userDecorPaint = Paint()

        init {
            view.addOnAttachStateChangeListener(this)
        }

        /**
         * Detaching drops the root reference and cancels a snapshot that has not run yet.
         */
        override fun onViewDetachedFromWindow(v: View) {
            root = null
            AppComponentHolder.appc.getMainHandler().removeCallbacks(this)
        }

        /**
         * The 1.5 s delay gives the list time to be laid out, so its width and window position are
         * known when the snapshot runs.
         */
        override fun onViewAttachedToWindow(v: View) {
            root = v
            AppComponentHolder.appc.getMainHandler().postDelayed(this, 1500L)
        }

        override fun run() {
            createHeader(root)
        }

        // paints the window background behind the list top into a fading header
        private fun createHeader(v: View?) {
            if (v == null) {
                return
            }
            val root2 = root
            if (root2 != null) {
                AppComponentHolder.appc.getMainHandler().removeCallbacks(this)
                root2.removeOnAttachStateChangeListener(this)
            }
            headerRect.set(0f, 0f, v.width.toFloat(), headerHeightEm)

            val windowDecorView = (v.context as Activity)
                    .window.decorView
            val background = windowDecorView.background
            if ((background != null)) {
                val loc = IntArray(2)
                v.getLocationInWindow(loc)
                val newDecor = Bitmap
                        .createBitmap(v.width, headerHeightEm.toInt(), Bitmap.Config.ARGB_8888)
                val canvas = Canvas(newDecor)
                val save = canvas.save()
                // Offsetting by the list's position in the window makes the background drawable
                // render the part that sits behind the list's top edge.
                canvas.translate(-loc[0].toFloat(), -loc[1].toFloat())

                background.draw(canvas)
                canvas.restoreToCount(save)

                val shader = BitmapShader(newDecor, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                // Colour -1 (opaque white) at the top to 0 (transparent) at the band's bottom;
                // multiplied with the snapshot, the band fades from the full background to
                // nothing.
                val shader2 = LinearGradient(
                        0f,
                        0f,
                        0f,
                        headerHeightEm,
                        -1,
                        0,
                        Shader.TileMode.CLAMP
                )
                val compose = ComposeShader(shader, shader2, PorterDuff.Mode.MULTIPLY)
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug(headerRect.toShortString())
                }
                this.userDecor = newDecor
                this.userDecorPaint.color = -1
                this.userDecorPaint.shader = compose
                this.userDecorPaint.style = Paint.Style.FILL
                root?.postInvalidateOnAnimation()
            }
        }


        /**
         * Runs after the rows are drawn, so the band covers the top rows. Nothing is drawn until a
         * snapshot exists, and after recycle both branches are skipped.
         */
        override fun onDrawOver(
                c: Canvas,
                parent: RecyclerView,
                state: RecyclerView.State
        ) {
            super.onDrawOver(c, parent, state)

            if ((userDecor != null)) {
                c.drawRect(headerRect, userDecorPaint)
            } else if ((userDecorPaint.shader != null)) {
                userDecorPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                c.drawRect(headerRect, userDecorPaint)
                userDecorPaint.xfermode = null
            }
        }


        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(c, parent, state)
        }


        /**
         * Frees the snapshot bitmap and clears the shader; onHostDestroy calls it when the
         * fragment goes away.
         */
        fun recycle() {
            val drop = userDecor
            if ((drop != null && !drop.isRecycled)) {
                try {
                    drop.recycle()
                } catch (e: Exception) {
                }
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("header recycled.")
                }
            }

            this.userDecor = null
            this.userDecorPaint.shader = null
        }
    }

    /**
     * Keeps the presenter's music flag and the button spinner in step with the music panel's
     * playback.
     */
    private inner class MusicListener : MusicPlayer.PlaybackCallback {
        override fun onPlayStart(baseRequest: Any?) {
            presenter.setMusicPlaying(true)
            musicRotation.start()
        }

        override fun onPlayEnd(baseRequest: Any?) {
            presenter.setMusicPlaying(false)
            musicRotation.stop()
        }
    }
}
