/*
 * Shows one room member's profile in a dialog, with host and admin controls for that member and
 * action buttons for everyone. A caller passes the user, seat, room, listener and cache through
 * setRoomData before the dialog resumes. createView binds the views once, and each onResume
 * rebuilds the subscriptions. It then loads the user, from the cache or the network, and counts
 * the user's services, refreshing the buttons as results arrive. It also decides which controls
 * the current user may see. Every handled click is passed to ActionListener with the clicked
 * view's id and dismisses the dialog, and onDismiss drops all room references.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.support.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.ButterKnife
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.textResource
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.BaseDialogFragment
import xy.ixbero.android.cache.ExpiringCache
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.disposeIfNotDisposed
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.enums.Seat
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.TalentSwitchHelper
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.user.UserCache
import xy.ixbero.vvlive.android.user.UserManager
import ixbero.vvlive.android.view.UserBadgesView
import xy.ixbero.vvlive.android.view.drawable.SolidColorDrawable

/**
 * Dialog fragment that is its own click listener and is told through onHostDestroy when its host
 * activity is destroyed.
 */
class RoomUserDialog : BaseDialogFragment(), View.OnClickListener, AttachListener {

    /**
     * The listener tells actions apart by view id: control-panel buttons come through
     * onActionWithRole, while the user panel and action buttons come through onAction.
     */
    interface ActionListener {
        /**
         * @param role the user's seat index, -1 if the user has no seat
         */
        fun onActionWithRole(id: Int, u: User, role: Int)
        fun onAction(id: Int, u: User)
    }

    init {
        // The style is set in the initializer so it is in place before the dialog is created.
        setStyle(STYLE_NO_TITLE, 0)
    }

    /**
     * Nullable so onDestroyView can release it; onResume replaces it with a fresh instance.
     */
    private var disposables: CompositeDisposable? = null

    private lateinit var userPanel: ViewGroup
    private lateinit var ctrlPanel: ViewGroup
    private lateinit var actionPanel: ViewGroup

    private lateinit var avatarView: ImageView
    private lateinit var nameView: TextView
    private lateinit var userIdView: TextView
    private lateinit var badgesView: UserBadgesView
    private lateinit var setAdminView: View
    private lateinit var setAdminHolder: ImageTextHolder
    private lateinit var kickRoomView: View
    private lateinit var forbidMicView: View
    /**
     * Assigned the same view as forbidMicView, so visibility and label changes through either
     * field affect that one view.
     */
    private lateinit var muteMicView: View
    private lateinit var muteMicHolder: ImageTextHolder
    private lateinit var kickMicView: View

    private lateinit var giveButton: Button
    private lateinit var followButton: Button
    private lateinit var dealButton: Button

    private var user: User? = null
    private var roomMember: Seat? = null
    private var roomManager: Room? = null
    /**
     * Number of services returned for the user. The deal button shows only while this is above
     * zero and the talent switch is on.
     */
    private var dealCount: Int = 0
    /**
     * Supplied by setRoomData, read in loadData before any fetch, and cleared when the host
     * activity is destroyed.
     */
    private var cache: ExpiringCache<String, User>? = null

    private var listener: ActionListener? = null

    private val service: TalentSwitchHelper = TalentSwitchHelper()

    /**
     * Does nothing when no user is set. Views that match no branch are ignored without dismissing.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        user?.let { user ->
            val actionListener = listener
            if (v === userPanel) {
                // The user panel is reported with the deal button's id, so the listener gets the
                // same id as for a deal-button click.
                actionListener?.onAction(dealButton.id, user)
                dismissAllowingStateLoss()
            } else if (v === kickMicView || v === forbidMicView
                    || v === muteMicView || v === kickRoomView
                    || v === setAdminView) {
                // Passes the seat index, or -1 when the user has no seat, as the role.
                actionListener?.onActionWithRole(v.id, user, roomMember?.getIndex() ?: -1)
                dismissAllowingStateLoss()
            } else if (v === giveButton || v === followButton
                    || v === dealButton) {
                actionListener?.onAction(v.id, user)
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * The control panel starts hidden and only onResume reveals it. Every direct child of the
     * control and action panels gets this listener, so onClick's identity checks choose the
     * action.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        val root = inflater.inflate(R.layout.layout_room_user, container, false)

        userPanel = ButterKnife.findById(root, R.id.user_panel)
        ctrlPanel = ButterKnife.findById(root, R.id.ctrl_panel)
        actionPanel = ButterKnife.findById(root, R.id.action_panel)

        ctrlPanel.visibility = View.GONE
        (ctrlPanel as? LinearLayout)?.let {
            // Dividers go before, between and after the control buttons.
            it.dividerDrawable = SolidColorDrawable(UiConfig.cacheSize)
            it.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE or
                    LinearLayout.SHOW_DIVIDER_BEGINNING or
                    LinearLayout.SHOW_DIVIDER_END
        }

        userPanel.setOnClickListener(this)
        avatarView = ButterKnife.findById(userPanel, R.id.avatar)
        nameView = ButterKnife.findById(userPanel, R.id.name)
        userIdView = ButterKnife.findById(userPanel, R.id.user_id)
        badgesView = userPanel.findViewById(R.id.user_badges)

        kickMicView = ButterKnife.findById(ctrlPanel, R.id.kick_mic)
        forbidMicView = ButterKnife.findById(ctrlPanel, R.id.mute_mic)
        muteMicView = forbidMicView
        // The holder finds the icon and label among the button's direct children, so the label can
        // be switched between mute and unmute.
        muteMicHolder = ImageTextHolder(muteMicView as ViewGroup)
        kickRoomView = ButterKnife.findById(ctrlPanel, R.id.kick_room)
        setAdminView = ctrlPanel.findViewById(R.id.set_admin)
        setAdminHolder = ImageTextHolder(setAdminView as ViewGroup)
        // The range is empty when the panel has no children, so nothing is registered.
        for (i in 0..ctrlPanel.childCount - 1) {
            val v = ctrlPanel.getChildAt(i)
            v.setOnClickListener(this)
        }

        giveButton = ButterKnife.findById(actionPanel, R.id.give)
        followButton = ButterKnife.findById(actionPanel, R.id.follow)
        dealButton = ButterKnife.findById(actionPanel, R.id.deal)
        for (i in 0..actionPanel.childCount - 1) {
            val v = actionPanel.getChildAt(i)
            v.setOnClickListener(this)
        }
        return root
    }

    /**
     * Also called by loadData when a fuller copy of the user arrives.
     */
    fun setUser(user: User?) {
        this.user = user
    }

    fun setDealCount(count: Int) {
        this.dealCount = count
    }

    /**
     * Must be called before the dialog resumes, because onResume reads every field set here.
     * dealCount goes back to 0, so the deal button stays hidden until the service count loads.
     */
    fun setRoomData(user: User?,
                    member: Seat?,
                    room: Room?,
                    listener: ActionListener?,
                    cache: ExpiringCache<String, User>) {
        this.user = user
        this.roomMember = member
        this.roomManager = room
        this.listener = listener
        this.cache = cache
        this.dealCount = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Disposing the previous set first means a second resume does not leave the earlier requests
     * running alongside new ones.
     */
    override fun onResume() {
        super.onResume()
        hideFollowButton()
        disposables.disposeIfNotDisposed()
        disposables = CompositeDisposable()
        loadData()

        // Dialog width is the device width minus dp(32), and its height wraps the content.
        val w = UiConfig.deviceWidth - com.base.ui.util.DensityUtil.dp(32)
        dialog.window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        bindUserInfo()
        // Gifting is only offered when the user holds a seat.
        roomMember?.let {
            giveButton.isEnabled = true
            giveButton.visibility = View.VISIBLE
        } ?: run {
            giveButton.isEnabled = false
            giveButton.visibility = View.GONE
        }
        // This shows the follow button again whenever a user is set, so hideFollowButton only
        // keeps it hidden while user is null.
        updateActionButtons()
        roomManager?.let { room ->
            val currentUserId = UserManager.instance.user?.id ?: ""
            val isAdmin = room.isAdmin(currentUserId)
            // Only the room host or an admin sees controls; anyone else has the panel hidden.
            if (UserManager.instance.isCurrentUser(room.host) || isAdmin) {
                // An admin looking at the user in seat index 0 gets no controls. The host, or an
                // admin looking at seat 3, goes on to the branch below.
                if (isAdmin && roomMember?.getIndex() == 0) {
                    ctrlPanel.visibility = View.GONE
                } else {
                    rootView?.let {
                        // Animates the panel appearing within the dialog's root view.
                        TransitionManager.beginDelayedTransition(
                                it as ViewGroup, android.support.transition.AutoTransition())
                    }
                    ctrlPanel.visibility = View.VISIBLE
                    roomMember?.let {
                        forbidMicView.visibility = View.VISIBLE
                        muteMicView.visibility = View.VISIBLE
                        kickMicView.visibility = View.VISIBLE
                        // A muted seat offers the unmute label, and an unmuted seat offers the
                        // mute label.
                        if (!it.isUnmuted()) {
                            muteMicHolder.text.textResource = R.string.btn_articulate_mic
                        } else {
                            muteMicHolder.text.textResource = R.string.btn_mute_mic
                        }
                    } ?: run {
                        kickMicView.visibility = View.GONE
                        forbidMicView.visibility = View.GONE
                        muteMicView.visibility = View.GONE
                    }

                    val adminCand = user?.id
                    adminCand?.let {
                        setAdminView.visibility = View.VISIBLE
                        // The label toggles by whether the shown user is already an admin.
                        if (room.isAdmin(adminCand)) {
                            setAdminHolder.text.textResource = R.string.btn_remove_admin
                        } else {
                            setAdminHolder.text.textResource = R.string.btn_set_admin
                        }
                    } ?: run {
                        setAdminView.visibility = View.GONE
                    }
                    // Setting admins is hidden whenever the current user is in the admin list,
                    // even after the block above showed it.
                    if (isAdmin) {
                        setAdminView.visibility = View.GONE
                    }
                }
            } else {
                ctrlPanel.visibility = View.GONE
            }
        }
    }

    private fun hideFollowButton() {
        followButton.visibility = View.GONE
    }

    /**
     * No-op without a user. The avatar falls back to the default image both while loading and on
     * error.
     */
    private fun bindUserInfo() {
        user?.let {
            AppComponentHolder.appc.getGlideRequests()
                    .load(it.getHeadImageUrl())
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .into(avatarView)
            nameView.text = it.nickname
            badgesView.bindUser(it)
            userIdView.text = "ID: ${it.displayId}"
        }
    }

    /**
     * Runs from onResume and again after each async result, so the buttons reflect the latest user
     * and service count.
     */
    private fun updateActionButtons() {
        if (service.isTalentOn && dealCount > 0) {
            dealButton.visibility = View.VISIBLE
        } else {
            dealButton.visibility = View.GONE
        }
        user?.let {
            followButton.visibility = View.VISIBLE
            // The follow label reflects the user's current follow state.
            if (it.isFollowed) {
                followButton.text = "已关注"
            } else {
                followButton.text = "关注"
            }
        }
    }

    /**
     * A cache hit is emitted at once; otherwise UserCache.fetchUser is used. Both results and the
     * service list arrive on the main thread and join disposables, so they end on the next resume
     * or view destruction.
     */
    private fun loadData() {
        user?.let { user ->
            val cachedUser = cache?.get(user.id)
            (cachedUser?.let { io.reactivex.Observable.just(it) }
                    ?: UserCache.fetchUser(user.id))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy {
                        this@RoomUserDialog.setUser(it)
                        this@RoomUserDialog.bindUserInfo()
                        this@RoomUserDialog.updateActionButtons()
                    }
                    .addTo(disposables)
            // Only the size of the returned service list is used.
            AppComponentHolder.appc
                    .getApi()
                    .getUserServices(user.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy {
                        this@RoomUserDialog.setDealCount(it.size)
                        this@RoomUserDialog.updateActionButtons()
                    }
                    .addTo(disposables)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Stops pending loads from touching views that no longer exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposables.disposeIfNotDisposed()
        disposables = null
    }

    /**
     * Scans only direct children, and a later matching child replaces an earlier one. Reading icon
     * or text when no such child exists throws UninitializedPropertyAccessException.
     */
    private class ImageTextHolder(view: ViewGroup) {
        lateinit var icon: ImageView
        lateinit var text: TextView

        init {
            for (i in 0..view.childCount - 1) {
                val child = view.getChildAt(i)
                when (child) {
                    is ImageView -> {
                        icon = child
                    }
                    is TextView -> {
                        text = child
                    }
                }
            }
        }
    }

    /**
     * The cache is emptied only when the host activity is destroyed, not when the dialog closes.
     */
    override fun onHostDestroy(activity: Activity?) {
        cache?.clear()
    }

    /**
     * After dismissal the dialog holds no user, seat, room or listener, so setRoomData must be
     * called again before it is shown again.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        user = null
        roomMember = null
        roomManager = null
        listener = null
    }

}
