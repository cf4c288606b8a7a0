/*
 * Runs the chat room screen as a single-fragment activity whose hosted fragment is the room view
 * of a lazily built component, which get() also hands to other code. onCreate lays the window out
 * edge to edge, loads a background image sized to the device, and after the toolbar is laid out
 * stores its bounds in hitRect for getContentTop. A listener on the container passes window insets
 * to the chat input and to children that fit system windows. Back and home presses first put the
 * room fragment back if another fragment holds the container, then give the room fragment a chance
 * to handle back.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import org.jetbrains.anko.dip
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig

internal class ChatRoomActivity : xy.ixbero.android.base.app.SingleFragmentActivity(),
    xy.ixbero.android.supplier.Supplier<ChatRoomComponent> {

    private lateinit var windowTarget: xy.ixbero.android.glide.target.WindowDrawableTarget
    /**
     * Lazy, so the presenter gets this activity and the component is built on first use from
     * createFragment or get().
     */
    private val component: ChatRoomComponent by lazy {
        ChatRoomComponentImpl.builder()
                .chatRoomPresenter(ChatRoomPresenter(this))
                .appComponent(xy.ixbero.vvlive.android.service.AppComponentHolder.appc)
                .build()
    }

    override fun get(): ChatRoomComponent = component

    override fun isResumeEnabled(): Boolean = false

    /**
     * The cast throws if roomView is not a ChatRoomFragment.
     */
    override fun createFragment(): xy.ixbero.vvlive.android.ui.chating.ChatRoomFragment =
            component.roomView as xy.ixbero.vvlive.android.ui.chating.ChatRoomFragment

    @BindView(R.id.title)
    lateinit var titleView: TextView
    @BindView(R.id.subtitle)
    lateinit var subtitleView: TextView
    @BindView(R.id.locker)
    lateinit var roomLockedFlag: View
    @BindView(R.id.toolbar)
    lateinit var toolBar: Toolbar
    @BindView(R.id.container)
    lateinit var container: FrameLayout

    /**
     * Stays all zero until the toolbar post callback in onCreate fills it, so earlier
     * getContentTop calls see a bottom of 0.
     */
    val hitRect: android.graphics.Rect = android.graphics.Rect()
    private val toolbarThreshold: Int = (UiConfig.defaultAvatarSize * 2.5f).toInt()

    /**
     * With hitRect.bottom 0 and a proposed top at or below the threshold, the result is pageSize *
     * 2. Once the proposed top exceeds 2.5 avatar sizes, a fixed top of avatar size + 25dp +
     * pageSize * 2 is used instead.
     */
    fun getContentTop(): Int {
        val proposedTop: Int = hitRect.bottom + UiConfig.pageSize * 2
        return if (proposedTop > toolbarThreshold) {
            val inset = this@ChatRoomActivity.dip(25)
            UiConfig.defaultAvatarSize + inset + UiConfig.pageSize * 2
        } else {
            proposedTop
        }
    }

    override fun getContainerId(): Int = R.id.container

    override fun initContent() {
        setContentView(R.layout.layout_room_content)
        ButterKnife.bind(this)
        setSupportActionBar(toolBar)
    }

    override fun checkLaunchAllowed(): Boolean {

        window?.let {
            // Keeps the screen on while the room is open.
            it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            it.setBackgroundDrawable(null)

        }
        return super.checkLaunchAllowed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 21 and above, content lays out behind a transparent status bar.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

            window.statusBarColor = 0x00000000//Color.TRANSPARENT
        }
        windowTarget = xy.ixbero.android.glide.target.WindowDrawableTarget(
                window,
                UiConfig.deviceWidth,
                UiConfig.deviceHeight)
        // Shows the placeholder until the image loads, and resizes the image to the window
        // target's size.
        val request = AppComponentHolder.appc.getGlideRequests()
                .load(R.drawable.img_chat_room)
                .placeholder(R.drawable.bg_default_dark)
                .override(windowTarget.width, windowTarget.height)

        request.into(windowTarget)
        titleView.text = "聊天室"
        // Posting defers the work until after layout, so getHitRect returns the toolbar's real
        // bounds.
        toolBar.post {
            toolBar.getHitRect(hitRect)
            if (Logger.isLogEnabled()) {
                val s = "toolbar $hitRect"
                Logger.getDefault().debug(s)
            }

            // Whatever fragment holds the container runs perform() if it is Actionable.
            // onToolbarReady reaches the room fragment only when some other fragment is in the
            // container.
            val current = supportFragmentManager.findFragmentById(getContainerId())
            (current as? xy.ixbero.android.base.app.Actionable)?.perform()
            if (current != this@ChatRoomActivity.fragment) {
                (this@ChatRoomActivity.fragment as ChatRoomFragment).onToolbarReady()
            }
        }
        // Insets go to the chat input first, then to every child that fits system windows
        ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
            (v as? ViewGroup)?.let { group ->
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("dispatch fit system window")
                }
                // If the input is missing or does not fit system windows, the insets pass through
                // unchanged. Each fitting child then gets the original insets, and the last
                // fitting child's result is returned, or the input's result if no child fits.
                val chatInput = group.findViewById<View>(R.id.chat_input)
                        ?.takeIf { ViewCompat.getFitsSystemWindows(it) }?.let {
                            if (Logger.isLogEnabled()) {
                                Logger.getDefault().debug("  ==> apply on input")
                            }
                            ViewCompat.dispatchApplyWindowInsets(it, insets)
                        } ?: insets
                (0 until group.childCount).fold(chatInput, { r, i ->
                    group.getChildAt(i)?.takeIf {
                        ViewCompat.getFitsSystemWindows(it)
                    }?.let { child ->
                        ViewCompat.dispatchApplyWindowInsets(child, insets)
                    } ?: r
                })
            } ?: insets
        }

    }

    override fun onCloseRequested(code: Int, index: Int) {
        // Only an index of 5 or more closes the screen; lower values are ignored.
        if (index >= 5) {
            finish()
        }
    }

    fun bindRoom(room: Room, status: Int) {
        titleView.text = room.getDisplayName()
        // status is shown as the online count next to the room label and display id.
        subtitleView.text = "${RoomStateManager.roomLabel(room)} id: ${room.getDisplayId()} 在线: $status "
        roomLockedFlag.visibility = if (room.isLocked()) View.VISIBLE else View.GONE
    }

    override fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Swaps the room fragment back in and consumes the key. commitAllowingStateLoss lets this
        // run even after state is saved.
        return if (supportFragmentManager.findFragmentById(getContainerId()) != this@ChatRoomActivity.fragment) {
            supportFragmentManager.beginTransaction()
                    .replace(getContainerId(), this@ChatRoomActivity.fragment)
                    .commitAllowingStateLoss()
            true
        } else {
            if ((this@ChatRoomActivity.fragment as ChatRoomFragment).handleBack(this)) {
                true
            } else super.handleKeyDown(keyCode, event)
        }
    }

    override fun onHomeSelected() {
        // Home acts as back, with a null event, and falls back to the default only when back was
        // not handled.
        if (!handleKeyDown(KeyEvent.KEYCODE_BACK, null)) {
            super.onHomeSelected()
        }
    }
}
