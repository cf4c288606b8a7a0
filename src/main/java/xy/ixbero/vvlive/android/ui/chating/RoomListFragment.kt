/*
 * Shows the chat-room list in a swipe-to-refresh RecyclerView and turns taps into room entry, with
 * the presenter doing the loading, passcode checks and entering. The presenter is injected through
 * setPresenter, started once the host activity is ready, and reports back through showRooms and
 * the loading and passcode methods. After every full load the list starts with a rating item at
 * row 0 and a random/my-room item at row 1, followed by one row per room. Those two fixed items
 * are held in fields and patched in place when their data arrives. Room updates posted on RxBus
 * replace a single row, and room clicks pass through a phone-state permission check and a click
 * throttle before reaching the presenter.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.timing.StopWatch
import com.base.ui.util.DensityUtil
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import butterknife.BindView
import butterknife.ButterKnife
import com.tbruyelle.rxpermissions2.RxPermissions
import com.trello.rxlifecycle2.LifecycleTransformer
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.dip
import org.jetbrains.anko.textResource
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.cache.ContextUtils
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model.RoomStateHolder
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.gift.model.GiftManager as GiftStore
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatFrom
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.LoadMoreScrollListener
import xy.ixbero.vvlive.android.ui.LoadingDialog
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.WebInAppActivity
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.util.SpanBuilder
import xy.ixbero.vvlive.android.util.setRichText
import ixbero.vvlive.android.view.PasscodeView
import xy.ixbero.vvlive.android.view.chat.BossView
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

/**
 * Acts as the presenter's RoomListView, as the refresh listener of its own layout, and as an
 * AttachListener whose onHostDestroy stops the presenter and drops the bus subscription. presenter
 * is lateinit, so setPresenter or attachPresenter must run before onActivityReady, onResume or any
 * refresh, or the access throws.
 */
class RoomListFragment : LazyFragment(), SwipeRefreshLayout.OnRefreshListener, AttachListener, RoomListContract.RoomListView {
    @BindView(R.id.list) lateinit var list: RecyclerView
    @BindView(R.id.refresh) lateinit var refresher: SwipeRefreshLoadingStateLayout
    private lateinit var presenter: RoomListContract.RoomListPresenter
    /**
     * Created by the first showRooms call that has a context and null until then, so every method
     * that touches it uses ?. and does nothing before the first load arrives.
     */
    private var adapter: RoomAdapter? = null
    /**
     * Holds the RxBus subscription made in onActivityReady; onHostDestroy disposes it and sets the
     * field to null.
     */
    private var disposables: CompositeDisposable? = null
    /**
     * The running row lookup from joinRoom, kept so that a newer room update can dispose an older
     * one still in flight.
     */
    private var refreshDisposable: Disposable? = null
    private var loadingDialog: LoadingDialog? = null
    /**
     * Room that is waiting for a passcode. It is set by showPasscodeDialog and cleared on cancel
     * or on a passed check, so onPasscodeComplete knows which room to check.
     */
    private var pendingRoom: Room? = null
    /**
     * Fixed item for row 1 (type 2). Its room is filled by loadMyRoom, and by joinRoom when the
     * user's own room changes. The same instance is reused across refreshes, so these in-place
     * updates keep pointing at the row on screen.
     */
    private val randomRoomItem = RoomItem(null).apply { type = 2 }
    /**
     * Fixed item for row 0 (type 3); loadRecommendRooms fills its bossIds and rebinds row 0.
     */
    private val ratingItem = RatingItem()
    /**
     * One dialog fragment is reused for every passcode prompt; the isAdded checks below keep it
     * from being shown twice or updated while it is not on screen.
     */
    private val passcode by lazy { PasscodeFragment() }
    private val passcodeListener = object : PasscodeFragment.PasscodeCallback {
        override fun onCancel() {
            pendingRoom = null
        }

        // Any typed input hides the previous status, such as a wrong-pass message; an empty code
        // leaves the status as it is.
        override fun onPasscodeChanged(view: PasscodeView, code: String) {
            if (!code.isEmpty()) {
                passcode.hideStatus()
            }
        }

        // With no pending room, for example after a cancel, there is nothing to check, so the
        // dialog only closes. Otherwise the presenter checks the code for that room.
        override fun onPasscodeComplete(view: PasscodeView, code: String) {
            pendingRoom.let {
                if (it != null) {
                    presenter.checkPasscode(it, code)
                } else {
                    passcode.dismissAllowingStateLoss()
                }
            }
        }
    }
    private val clickThrottle = StopWatch()

    override fun getLayoutId(): Int {
        return R.layout.layout_c_room_list
    }

    /**
     * Binds the views to rootView. If rootView is null, nothing is bound and list and refresher
     * stay uninitialised, so any later access to them throws.
     */
    override fun initData() {
        rootView?.let {
            ButterKnife.bind(this, it)
            refresher.setColorSchemeResources(R.color.colorPrimary)
            refresher.setOnRefreshListener(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu is called and the add item appears in the menu.
        setHasOptionsMenu(true)
    }

    /**
     * Starts the presenter and does a full load of the first page. The gift call here only logs
     * each loaded gift when logging is enabled.
     */
    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        presenter.start()
        presenter.loadRooms(true)
        GiftStore.instance.loadGifts().subscribeBy { localGift ->
            if (Logger.isLogEnabled()) Logger.getDefault().debug("local loaded -->")
            for (gift in localGift) {
                if (Logger.isLogEnabled()) Logger.getDefault().debug("  --  ${gift.itemId}, \"${gift.itemName}\", \"${gift.preview}\", ${gift.animFrames.size}")
            }
        }
        // A fresh CompositeDisposable is made each time, because onHostDestroy disposes the previous
        // one and a disposed composite cannot be reused.
        val disposables = CompositeDisposable()
        this.disposables = disposables
        // Every RoomStateHolder posted on the bus is delivered on the main thread and handed to
        // joinRoom, which updates the matching row.
        RxBus.instance.observeOfType(RoomStateHolder::class.java).observeOn(AndroidSchedulers.mainThread()).subscribeBy {
            joinRoom(it.room)
        }.addTo(disposables)
        // The emitted value is dropped; the subscription is bound to the fragment lifecycle
        // through createConsumer.
        RoomStateManager.roomTypeList().compose(createConsumer()).subscribeBy {
            // nothing to do with the result
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads from the first page when the presenter reports its data as stale, so returning
        // to the screen shows fresh rooms.
        if (presenter.isStale()) {
            if (Logger.isLogEnabled()) Logger.getDefault().debug("refresh all room list")
            presenter.loadRooms(true)
        }
    }

    /**
     * Finds the row for the updated room on the main thread and refreshes only that row. Any
     * earlier lookup still running is disposed first, so only the latest room update is applied.
     */
    private fun joinRoom(room: Room) {
        // With no adapter there are no rows to update, so the update is dropped.
        adapter?.let { adapter ->
            refreshDisposable?.dispose()
            refreshDisposable = null
            // The callable is subscribed on the main thread, so the item list is read and changed
            // on the same thread the adapter binds on. The lookup is also bound to the fragment
            // lifecycle.
            refreshDisposable = Observable.fromCallable<Int> {
                        // Scans for the first type-1 row with the same room id; rows 0 and 1 fail
                        // the type check. Returns that index, or -1 when the list is null, no row
                        // matches, or the scan throws.
                        adapter.items?.let { items ->
                            try {
                                for ((index, item) in items.withIndex()) {
                                    if (item.type == 1 && item.room?.id == room.id) {
                                        // The row keeps the new Room object, and its mic avatar
                                        // urls are refreshed so that onBindViewHolder shows
                                        // current ones.
                                        item.room = room
                                        room.refreshMicAvatarUrls()
                                        // When the updated room is hosted by the current user, row
                                        // 1 gets the same room. Example: a match at index 5
                                        // returns 0x20000000 or 5, which the subscriber splits
                                        // into changes for rows 1 and 5.
                                        if (room.host == UserManager.instance.user) {
                                            items[1].room = room
                                            // the flag bit tells that the my-room item changed as well
                                            return@fromCallable 0x20000000 or index
                                        }
                                        return@fromCallable index
                                    }
                                }
                            } catch (ignore: Exception) {
                            }
                        }
                        -1
                    }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .compose(createConsumer())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnComplete {
                                // Clears the handle once the single result is delivered, so the
                                // next update has nothing left to dispose.
                                refreshDisposable = null
                            }.subscribeBy { position ->
                if (position >= 0) {
                    // The 0x20000000 bit marks that row 1 was changed as well. It has to be masked
                    // off before the rest is used as a position.
                    if ((position and 0x20000000) == 0) {
                        // Only that row is rebound; change animations are turned off in showRooms,
                        // so the row updates without a cross-fade.
                        adapter.notifyItemChanged(position)
                    } else {
                        adapter.notifyItemChanged(1)
                        adapter.notifyItemChanged(position and 0x20000000.inv())
                    }
                }
            }
        }
    }

    /**
     * Part of the view contract: binds a stream to this fragment through bindToLifecycle, so the
     * stream is disposed when that lifecycle ends.
     */
    override fun <T> createConsumer(): LifecycleTransformer<T> {
        return bindToLifecycle()
    }

    /**
     * Stops the presenter and disposes the bus subscription. The field is set to null, so a later
     * onActivityReady builds a new composite.
     */
    override fun onHostDestroy(activity: Activity?) {
        presenter.stop()
        disposables?.apply {
            dispose()
            clear()
            disposables = null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // menu_add supplies the add item that onOptionsItemSelected turns into createRoom.
        inflater?.inflate(R.menu.menu_add, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.add) {
            createRoom()
            return true
        } else return super.onOptionsItemSelected(item)
    }

    /**
     * Opens room creation only when RoomStateManager reports that the user is available. Otherwise
     * it shows a tip that the user is already in a chat room and must leave first. Returns true
     * only when creation was opened.
     */
    private fun createRoom(): Boolean {
        return if (!RoomStateManager.isAvailable()) {
            // The host activity must be a LifecycleActivity for this cast to succeed.
            NavigationHelper.open(activity as LifecycleActivity)
            true
        } else {
            tip("您正在聊天室中，请先退出后再创建房间")
            false
        }
    }

    override fun setPresenter(presenter: RoomListContract.RoomListPresenter) {
        this.presenter = presenter
    }

    /**
     * Untyped entry point for setting the presenter; the argument must be a
     * RoomListContract.RoomListPresenter, or the cast throws.
     */
    fun attachPresenter(presenter: Any) {
        setPresenter(presenter as RoomListContract.RoomListPresenter)
    }

    /**
     * The swipe gesture always reloads from the first page.
     */
    override fun onRefresh() {
        presenter.loadRooms(true)
    }

    /**
     * The start and error hooks only drive the refresh indicator through RoomEnterHelper. onError
     * passes on the refresh flag and does not use the throwable.
     */
    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    override fun onError(refresh: Boolean, throwable: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, refresh, adapter)
    }

    /**
     * refresh=true means a first-page result that replaces the list; false means a next page that
     * is appended. The first call builds the adapter and sets up the RecyclerView once, and later
     * refreshes only swap the items. Both paths put the rating and action items first and fetch my
     * room and the ranking again. Example: a refresh with 10 rooms gives 12 items: rating at 0,
     * action at 1, and rooms at 2 to 11.
     */
    override fun showRooms(rooms: List<Room>, refresh: Boolean) {
        for (room in rooms) {
            // Avatar urls are computed before the items are made, so binding finds them ready.
            room.refreshMicAvatarUrls()
        }
        val items = rooms.map { RoomItem(it) }.toMutableList()
        adapter.let { adapter ->
            if (adapter == null) {
                // Without a context the result is dropped and the adapter stays null, so the next
                // call tries again.
                context?.let {
                    this.adapter = RoomAdapter(it, mutableListOf<RoomItem>().apply {
                        add(ratingItem)
                        add(randomRoomItem)
                        addAll(items)
                    }).apply {
                        list.layoutManager = LinearLayoutManager(it)
                        list.addItemDecoration(SpacingDecoration())
                        list.adapter = this
                        (list.itemAnimator as? SimpleItemAnimator)?.apply {
                            supportsChangeAnimations = false
                        }
                        // ScrollListener's onLoadMore is what asks the presenter for the next
                        // page.
                        list.addOnScrollListener(ScrollListener())
                    }

                    loadMyRoom()
                    loadRecommendRooms()

                }
            } else {
                // Appending leaves rows 0 and 1 untouched, so the fixed items are not reloaded.
                if (!refresh) {
                    adapter.addItems(items)
                } else {
                    adapter.setItems(mutableListOf<RoomItem>().apply {
                        add(ratingItem)
                        add(randomRoomItem)
                        addAll(items)
                    })
                    loadMyRoom()
                    loadRecommendRooms()
                }
            }
        }
    }

    /**
     * Puts the user's own room into the row-1 item and rebinds row 1. The rebind is skipped when
     * the adapter reports that it is empty.
     */
    private fun loadMyRoom() {
        RoomStateManager.myRoom().compose(createConsumer()).observeOn(AndroidSchedulers.mainThread()).subscribeBy {
            randomRoomItem.room = it
            adapter?.apply { if (!isEmpty) notifyItemChanged(1) }
        }
    }

    /**
     * Fetches the wealth ranking and keeps the head image urls of at most the first 3 users. A
     * user with no url gives an empty string, and an empty ranking gives an empty list. The result
     * is shown in the row-0 rating item.
     */
    private fun loadRecommendRooms() {
        AppComponentHolder.appc.getApi().getWealthRank("0", 2, 5).compose(createConsumer())
                .map { list ->
                    if (!list.isEmpty()) {
                        list.take(3).map { it.user?.getHeadImageUrl() ?: "" }
                    } else {
                        emptyList()
                    }
                }.observeOn(AndroidSchedulers.mainThread()).subscribeBy {
            ratingItem.bossIds = it
            adapter?.apply { if (!isEmpty) notifyItemChanged(0) }
        }
    }

    /**
     * The dialog is created once, cancelable, and reused for every join; hideLoading only
     * dismisses it.
     */
    override fun showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(context, "正在加入房间...")
            loadingDialog?.setCancelable(true)
        }
        loadingDialog?.show()
    }

    override fun hideLoading() {
        loadingDialog?.dismiss()
    }

    /**
     * pendingRoom is set even when the dialog is already showing or the fragment is not added, so
     * a later completed code is checked against the latest room.
     */
    override fun showPasscodeDialog(room: Room) {
        pendingRoom = room
        if (!passcode.isAdded && isAdded) {
            passcode.listener = passcodeListener
            passcode.show(childFragmentManager, "passcode")
        }
    }

    /**
     * Only a dialog that is on screen shows the checking state.
     */
    override fun showPasscodeChecking() {
        if (passcode.isAdded) {
            passcode.showLoading()
        }
    }

    /**
     * On success the dialog closes and the room is entered with the accepted code. On failure the
     * dialog stays open with a wrong-pass message, and pendingRoom is kept so the next attempt
     * checks the same room.
     */
    override fun showPasscodeResult(room: Room, code: String, error: Throwable?) {
        if (error == null) {
            if (passcode.isAdded) {
                passcode.dismissAllowingStateLoss()
            }
            pendingRoom = null
            presenter.enterRoom(room, code)
        } else {
            if (passcode.isAdded) {
                passcode.showWrongPass()
            }
        }
    }

    /**
     * A click is accepted only when the stopwatch shows at least 1000 elapsed since the last
     * accepted click; faster repeats are ignored. Leaving the user's own room for another one
     * needs a confirmation. Otherwise the entry source is set through StatFrom with "room_list" as
     * the default, and the room is entered without a passcode.
     */
    fun onRoomClicked(room: Room) {
        clickThrottle.stop()
        if (clickThrottle.elapsed() >= 1000) {
            if (presenter.isInOtherRoom(room) && RoomStateManager.isOwnRoom()) {
                showEnterConfirm(room)
            } else {
                StatFrom.setFrom(StatFrom.getFromOrDefault("room_list"))
                presenter.enterRoom(room, null)
            }
            // Restarted only after an accepted click, so the next gap is measured from that click.
            clickThrottle.start()
        }
    }

    /**
     * When RoomStateManager.isOwnRoom() is true, the message warns in the primary color that the
     * user's own room will close and its members will be dropped. Otherwise it plainly says the
     * current room will be left. Only the positive button enters the room.
     */
    private fun showEnterConfirm(room: Room) {
        context?.let {
            CustomDialog.Builder(it).apply {
                setTitle(R.string.dialog_title_tip)
                val message = if (RoomStateManager.isOwnRoom()) {
                    SpanBuilder().apply {
                        appendColored(ResourcesCompat.getColor(resources, R.color.colorPrimary, null), "注意：进入此房间（${room.getDisplayName()}）将关闭您创建的房间，会导致您的房间成员退出！")
                    }.build()
                } else "进入房间(${room.getDisplayName()})，将退出当前已加入的房间！"
                setMessage(message)
                setNegativeButton(R.string.dialog_btn_cancel, null)
                setPositiveButton("加入新房间") { _, _ ->
                    StatFrom.setFrom(StatFrom.getFromOrDefault("room_list"))
                    presenter.enterRoom(room, null)
                }
            }.show()
        }
    }

    private inner class ScrollListener : LoadMoreScrollListener() {
        override fun onLoadMore(recyclerView: RecyclerView) {
            // Skipped while a load is running, so repeated scroll events don't request the same
            // page again.
            if (!presenter.isLoading()) {
                presenter.loadRooms(false)
            }
        }
    }

    /**
     * Turns row clicks into an Observable of adapter positions. The adapter passes the holder to
     * Observable.create, which stores the emitter, and onClick emits the current position. Clicks
     * made before a subscription exists or after it is disposed are dropped.
     */
    open class RoomViewHolder(itemView: View, val shape: GradientDrawable) : RecyclerView.ViewHolder(itemView), View.OnClickListener, ObservableOnSubscribe<Int> {

        val icon = itemView.findViewById<View>(R.id.icon) as ImageView
        val name = itemView.findViewById<View>(R.id.name) as TextView
        /**
         * Cast with as?, so a layout without these views gives null instead of throwing; every use
         * below goes through ?.
         */
        val online = itemView.findViewById<View>(R.id.online) as? TextView
        private val bossLayout = itemView.findViewById<View>(R.id.boss_layout) as LinearLayout
        val tip = itemView.findViewById<View>(R.id.tip) as TextView
        val tag = itemView.findViewById<View>(R.id.tag) as TextView
        val locker = itemView.findViewById<View>(R.id.locker) as? View
        val boss = itemView.findViewById<View>(R.id.boss) as BossView?
        private var emitter: ObservableEmitter<Int>? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION while the row is being removed or not yet laid out,
            // and such clicks are ignored.
            if (RecyclerView.NO_POSITION != position) {
                emitter?.apply {
                    if (!isDisposed) {
                        onNext(position)
                    }
                }
            }
        }

        /**
         * Each subscription replaces the stored emitter, so only the latest one receives clicks.
         */
        override fun subscribe(emitter: ObservableEmitter<Int>) {
            this.emitter = emitter
        }

    }

    /**
     * Gates a click on READ_PHONE_STATE. When getPermissionState returns 0, the permission is
     * requested: if it is granted, the position passes through. If it is denied, a dialog offers
     * the app settings and the stream completes without emitting, so the click is dropped. Any
     * other state passes the position through at once. The context must be an Activity for the
     * request.
     */
    class PermissionMapper(val context: Context) : Function<Int, Observable<Int>> {

        override fun apply(position: Int): Observable<Int> {
            return when (ContextUtils.getPermissionState(context)) {
                0 -> RxPermissions(context as Activity).request(Manifest.permission.READ_PHONE_STATE)
                        .flatMap {
                            if (!it) {
                                Observable.create<Int> { emitter ->
                                    CustomDialog.Builder(context)
                                            .setTitle(R.string.dialog_title_tip)
                                            .setMessage("需要读取运营商信息进行线路优化,请在[应用详情-权限设置]中打开[获取手机信息]")
                                            .setNegativeButton(R.string.dialog_btn_ok) { _, _ ->
                                                openAppSettings(context)
                                            }
                                            .show()
                                            .setOnDismissListener { _ ->
                                                emitter.onComplete()
                                            }
                                }
                            } else {
                                Observable.just(position)
                            }
                        }
                else -> Observable.just(position)
            }
        }

        /**
         * Opens the system app-details settings for the hard-coded package. NEW_TASK lets the
         * start work from any context, and a failure to start is only printed.
         */
        private fun openAppSettings(context: Context) {
            try {
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                intent.data = Uri.fromParts("package", "xy.ixbero.vvlive.android", null)
                context.startActivity(intent)
            } catch (localException: Exception) {
                localException.printStackTrace()
            }
        }
    }

    /**
     * The item type picks the row: 1 is a room, 2 is the random/my-room action row, and 3 is the
     * rating row.
     */
    private inner class RoomAdapter(context: Context, data: List<RoomItem>) : BaseRecyclerAdapter<RoomItem, RecyclerView.ViewHolder>(context, data) {
        private val imageLoader: ImageLoader = AppComponentHolder.appc.getGlideRequests()
        /**
         * Collects the click stream of every RoomViewHolder this adapter creates; it is disposed
         * when the adapter is detached from the RecyclerView.
         */
        private val disposables = CompositeDisposable()

        /**
         * Each RoomViewHolder gets its own drawable, so setColor in onBindViewHolder changes only
         * that row's tag. The 2dp radius reads activity, so the fragment must be attached.
         */
        fun makeBackground(color: Int): GradientDrawable {
            val shape = GradientDrawable()
            shape.setColor(color)
            shape.cornerRadius = activity.dip(2).toFloat()
            return shape
        }

        override fun getItemViewType(position: Int): Int {
            // A missing item falls back to type 0, which gets the random-room layout and a
            // RoomViewHolder.
            return getItem(position)?.type ?: 0
        }

        /**
         * Type 1 inflates the room layout, type 3 the rating layout, and any other type the
         * random-room layout. Types 2 and 3 get their own holders. Every other type gets a
         * RoomViewHolder whose clicks pass through PermissionMapper and then dispatchItemClick.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = when {
                viewType == 1 -> inflater.inflate(R.layout.item_c_room, parent, false)
                viewType == 3 -> inflater.inflate(R.layout.item_c_wealth_rating, parent, false)
                else -> inflater.inflate(R.layout.item_c_room_random, parent, false)
            }
            val holder = if (viewType == 3) RatingViewHolder(view)
            else if (viewType == 2) ActionViewHolder(view)
            else RoomViewHolder(view, makeBackground(Color.GREEN)).apply {
                disposables.add(
                        Observable.create(this).flatMap(PermissionMapper(context)).subscribeBy {
                            // The item is looked up by position when the click arrives, so it
                            // reflects the list at that moment; a null item is ignored.
                            getItem(it)?.let { dispatchItemClick(it) }
                        }
                )
                // Room rows use 7 small avatars without the king mark, while other types use 3
                // larger ones with it.
                if (viewType == 1) {
                    boss?.apply {
                        showFrame = false
                        showKing = false
                        itemBoundSize = context.dip(22)
                        itemCount = 7
                        itemDivider = context.dip(3)
                    }
                } else {
                    boss?.apply {
                        showFrame = false
                        showKing = true
                        kingOffset = context.dip(5)
                        itemBoundSize = context.dip(28)
                        itemCount = 3
                        itemDivider = context.dip(4)
                    }
                }

                // Hidden until a bind finds mic avatars to show.
                boss?.visibility = View.GONE
            }
            return holder
        }


        /**
         * Holders are reused, so each branch sets both the shown and hidden states explicitly. The
         * action row needs no binding, and the rating row shows the ranking urls.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            getItem(position)?.apply {
                // Copied to a local because room is a var property, which Kotlin cannot smart-cast
                // after a null check.
                val room = this.room
                when {
                    holder is RoomViewHolder -> {
                        if (type == 1 && room != null) {
                            //显示主持人连麦用户照片
                            var showTip = false
                            // The tip shows and the avatars stay hidden whenever the room is
                            // locked or has no mic avatars.
                            if (!room.isLocked()) {
                                holder.tip.textResource = R.string.room_item_tip
                                val avatarUrls = room.micAvatarUrls
                                if (avatarUrls != null && !avatarUrls.isEmpty()) {
                                    holder.tip.visibility = View.GONE
                                    holder.boss?.let {
                                        it.visibility = View.VISIBLE
                                        it.setAvatarUrls(avatarUrls, false)
                                    }
                                } else {
                                    showTip = true
                                }
                            } else {
                                showTip = true
                                holder.tip.textResource = R.string.room_item_locked_tip
                            }
                            if (showTip) {
                                holder.tip.visibility = View.VISIBLE
                                holder.boss?.visibility = View.GONE
                            }
                            //主持人头像
                            room.host?.apply {
                                // The host image is loaded at 56dp square, center-cropped with 4dp
                                // rounded corners; activity!! throws if the fragment is detached
                                // during binding.
                                imageLoader.load(getHeadImageUrl())
                                        .override(DensityUtil.dp(56), DensityUtil.dp(56))
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .transforms(CenterCrop(), RoundedCorners(activity!!.dip(4)))
                                        .into(holder.icon)
                            }
                            holder.name.text = room.getDisplayName()
                            // The tag is visible only when popularity is above 0. Its text and
                            // color come from RoomStateManager and are painted on this holder's
                            // own drawable.
                            holder.tag.visibility = if (room.popularity > 0) View.VISIBLE else View.GONE
                            holder.tag.text = RoomStateManager.roomTypeName(room)
                            holder.tag.background = holder.shape
                            holder.shape.setColor(RoomStateManager.roomTypeColor(room))
                            // Unlocked rooms show the user count in red followed by an online
                            // label; locked rooms show the lock view instead.
                            if (!room.isLocked()) {
                                holder.online?.setRichText {
                                    appendColored(Color.RED, room.userCount.toString())
                                    append(" 在线")
                                }
                                holder.online?.visibility = View.VISIBLE
                                holder.locker?.visibility = View.GONE
                            } else {
                                holder.locker?.visibility = View.VISIBLE
                                holder.online?.visibility = View.GONE
                            }
                        }
                    }
                    holder is ActionViewHolder -> {

                    }
                    // The rating holder is bound only from the RatingItem, whose bossIds can still
                    // be null before loadRecommendRooms returns.
                    holder is RatingViewHolder && this is RatingItem -> {
                        holder.boss.setAvatarUrls(bossIds, false)
                    }
                }
            }
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            disposables.dispose()
        }

    }

    /**
     * Handles the two buttons of row 1, each passed through the lifecycle binding and the
     * permission check. The random button asks the presenter for a random room and tracks the tap
     * at once, before the permission result. The my-room button dispatches the row's item like any
     * other click.
     */
    private inner class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val randomRoom: View = itemView.findViewById(R.id.random_room)
        private val myRoom: View = itemView.findViewById(R.id.my_room)

        init {
            randomRoom.setOnClickListener(this)
            myRoom.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            if (RecyclerView.NO_POSITION != position) {
                if (v == randomRoom) {
                    Observable.just(position).compose(createConsumer()).flatMap(PermissionMapper(v.context)).subscribeBy {
                        presenter.enterRandomRoom()
                    }
                    StatTracker.trackRandomRoom()
                } else if (v == myRoom) {
                    Observable.just(position).compose(createConsumer()).flatMap(PermissionMapper(v.context)).subscribeBy { p ->
                        adapter?.let {
                            it.getItem(p)?.let { item -> dispatchItemClick(item) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Type 1 enters the row's room. Type 2 enters its stored room only when RoomStateManager is
     * available and reports it as the same room. Otherwise it opens room creation, which shows a
     * tip instead when the user is not available. Other types do nothing.
     */
    private fun dispatchItemClick(item: RoomItem) {
        item.room.let {
            if (item.type == 1) {
                if (it != null) {
                    onRoomClicked(it)
                }
            } else if (item.type == 2) {
                if (it != null && RoomStateManager.isAvailable() && RoomStateManager.isSameRoom(it)) {
                    onRoomClicked(it)
                } else {
                    createRoom()
                }
            }
        }
    }

    /**
     * type defaults to 1, a room row, and the fixed items change it after creation. room is a var
     * so that joinRoom and loadMyRoom can swap it in place.
     */
    private open class RoomItem(var room: Room?) {
        var type: Int = 1
    }

    private class RatingItem : RoomItem(null) {
        var bossIds: List<String>? = null

        init {
            type = 3
        }
    }

    /**
     * Header showing the ranking avatars; a tap anywhere on the row opens the billboard page in
     * WebInAppActivity using the app context.
     */
    class RatingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val boss: BossView = itemView.findViewById(R.id.boss)

        init {
            boss.apply {
                showKing = true
                showFrame = true
                itemBoundSize = context.dip(40)
                itemDivider = UiConfig.pageSize
                kingOffset = context.dip(3)
            }
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            WebInAppActivity.start(AppComponentHolder.appc.getContext(),
                    "https://web.example/web-front/billboard/", "", true)
        }
    }

    /**
     * Adds UiConfig.pageSize of space above and below the action row (type 2) only; other rows get
     * no offset, and any layout manager other than LinearLayoutManager gets none.
     */
    private class SpacingDecoration : RecyclerView.ItemDecoration() {
        private val itemOffset = UiConfig.pageSize
        private val halfOffset = itemOffset / 2

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            parent.layoutManager.let {
                if (it is LinearLayoutManager) {
                    parent.getChildViewHolder(view).apply {
                        // spacing around the random room / my room row
                        if (itemViewType == 2) {
                            outRect.top = itemOffset
                            outRect.bottom = itemOffset
                        }
                    }
                }
            }
        }
    }

    companion object {

    }
}
