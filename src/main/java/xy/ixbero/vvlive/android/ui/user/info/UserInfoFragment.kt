/*
 * Shows another user's profile as an Epoxy-driven list, with buttons to chat or to place an order,
 * and an options menu to edit one's own profile or to block or report someone else. The user
 * arrives through ObjectCache under "user" in onActivityCreated, which builds UserInfoControl,
 * renders it, and asks the presenter to load details. Presenter callbacks (showUser, showTalents,
 * showVoiceEffect, showSkills) each set one field on the controller and call updateList to rebuild
 * the models. Scrolling the list drives a 0–255 header alpha shared with the host activity's title
 * bar, and crossing the midpoint rebuilds the menu so its icons switch between the light and dark
 * variants.
 */
package xy.ixbero.vvlive.android.ui.user.info

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button

import butterknife.BindView
import butterknife.ButterKnife

import com.airbnb.epoxy.EpoxyControllerAdapter
import dagger.android.support.AndroidSupportInjection

import org.jetbrains.anko.dip
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.BottomOptionsDialogFragment
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.im.ChatActivity
import xy.ixbero.vvlive.android.ui.order.OrderConfirmActivity
import xy.ixbero.vvlive.android.ui.user.BlackListPresenterImpl
import xy.ixbero.vvlive.android.ui.user.BlacklistDialogView
import xy.ixbero.vvlive.android.ui.user.PersonModifyActivity
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.view.drawable.SolidColorDrawable

class UserInfoFragment : LazyFragment(), View.OnClickListener, UserInfoContract.UserInfoView {

    /**
     * Built only on first use from the overflow menu; the BlackListPresenterImpl is constructed
     * with the view and not kept by this fragment.
     */
    private val simpleRelationView: BlacklistDialogView by lazy {
        BlacklistDialogView(context!!).also {
            BlackListPresenterImpl(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    @BindView(R.id.list)
    lateinit var list: RecyclerView

    private lateinit var user: User

    private lateinit var epControl: UserInfoControl

    @BindView(R.id.goim)
    lateinit var goIm: Button

    @BindView(R.id.deal)
    lateinit var deal: Button

    @BindView(R.id.action_panel)
    lateinit var actionPanel: View

    private lateinit var presenter: UserInfoContract.UserInfoPresenter

    override fun setPresenter(presenter: UserInfoContract.UserInfoPresenter) {
        this.presenter = presenter
    }

    /**
     * Set once in onActivityCreated when the shown user matches the signed-in user; it decides
     * which menu onCreateOptionsMenu inflates.
     */
    private var isSelf = false

    override fun getLayoutId(): Int = R.layout.layout_user_info

    override fun initData() {
        rootView?.let {
            ButterKnife.bind(this, it)
            goIm.setOnClickListener(this)
            deal.setOnClickListener(this)
            list.addOnScrollListener(HeaderScrollListener())
        }
    }

    /**
     * Both targets hand data over through the shared ObjectCache rather than Intent extras, so the
     * cache entry is written before the activity is started.
     */
    override fun onClick(v: View?) {
        when {
            v == goIm -> {
                if (user.id.isNotEmpty()) {
                    ObjectCache.getInstance().put("imcId", user.id)
                    startActivity(Intent(activity, ChatActivity::class.java))
                }
            }
            v == deal -> {
                // Null or empty talents do nothing. Exactly one talent goes straight to order
                // confirmation, and more than one opens the OrderQuickFragment picker with a
                // copied list.
                epControl.talents?.let { talents ->
                    if (talents.isNotEmpty()) {
                        if (talents.size == 1) {
                            StatTracker.trackOrderSource("person")
                            val talent = talents[0]
                            ObjectCache.getInstance().put("talent", talent)
                            startActivity(Intent(activity, OrderConfirmActivity::class.java))
                        } else {
                            with(genOrderFragment) {
                                setTalents(talents.toList())
                                show(childFragmentManager, "genOrder")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Kept as one instance so repeated taps reuse the same picker fragment.
     */
    private val genOrderFragment by lazy {
        OrderQuickFragment()
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without a cached User the screen cannot render, so the activity is finished and the
        // method returns before epControl or user are assigned.
        val u = ObjectCache.getInstance().get("user") as? User ?: run {
            activity?.finish()
            return
        }
        user = u

        // The controller must exist before updateList, which reads its adapter and talents.
        epControl = UserInfoControl(context!!)

        epControl.run {
            user = u
            presenter = this@UserInfoFragment.presenter
        }

        updateList()

        // The presenter is lateinit and must already have been supplied through setPresenter by
        // now, or this access throws.
        presenter.run {
            loadUserInfo(user.id)
            setLoading(false)
            start()
        }

        // hide action buttons if it is self info
        val uid = UserManager.instance.user?.id
        // When no one is signed in, uid is null and the panel stays visible.
        when (user.id) {
            uid -> {
                isSelf = true
                // Posted so the panel has been laid out and its height is known; it slides down by
                // its own height, then becomes GONE so it no longer takes space.
                actionPanel.post {

                    actionPanel.animate().run {
                        translationY(actionPanel.height.toFloat())
                        setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationEnd(animation: Animator?) {
                                actionPanel.visibility = View.GONE
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }

                        })
                    }.start()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.stop()
    }

    override fun onLoadStart() {
    }

    /**
     * Last alpha pushed by the scroll listener, from 0 to 255; values above 0x7f select the icons
     * for a mostly opaque header.
     */
    private var headerAlpha: Int = 0

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (isSelf) {
            var modify = menu.findItem(R.id.modify)
            // The menu is rebuilt on each invalidate, and this check inflates the menu resource
            // only when the item is not already present, avoiding duplicate items.
            if (modify == null) {
                inflater.inflate(R.menu.menu_user_info, menu)
                modify = menu.findItem(R.id.modify)
            }
            context?.let {
                when {
                    headerAlpha > 0x7f -> modify.icon = ContextCompat.getDrawable(it, R.mipmap.ic_bianji_g)
                    else -> modify.icon = ContextCompat.getDrawable(it, R.mipmap.ic_bianji)
                }
            }
        } else {
            var more = menu.findItem(R.id.more)
            if (more == null) {
                inflater.inflate(R.menu.menu_more, menu)
                more = menu.findItem(R.id.more)
            }
            context?.let {
                when {
                    headerAlpha > 0x7f -> more.icon = ContextCompat.getDrawable(it, R.mipmap.ic_action_more)
                    else -> more.icon = ContextCompat.getDrawable(it, R.mipmap.ic_action_more_w)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.modify -> {
                // The profile screen is finished after opening the editor, so returning does not
                // show stale data.
                startActivity(Intent(activity, PersonModifyActivity::class.java))
                activity?.finish()
                true
            }
            R.id.more -> {
                fragmentManager?.let {
                    val options = listOf("拉黑", "举报此用户")
                    val dialog = BottomOptionsDialogFragment.Builder()
                            .setOptions(options)
                            .setCallback {
                                // The close button id is ignored; any other value is treated as
                                // the index of the chosen option.
                                when (it) {
                                    android.R.id.closeButton -> {
                                    }
                                    else -> handleMoreAction(it)
                                }
                            }
                    dialog.show(it)
                    // Returns false when there is no fragment manager to host the dialog.
                    true
                } ?: false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun handleMoreAction(optionIndex: Int) {
        when (optionIndex) {
            // Index 0 matches the first entry in the options list (block) and index 1 the second
            // (report).
            0 -> simpleRelationView.showBlockDialog(user.id)
            1 -> simpleRelationView.reportTarget("user", user.id, user)
        }
    }


    /**
     * Called after every data change from the presenter.
     */
    fun updateList() {

        // The layout manager, adapter and spacing decoration are installed only once, on the first
        // call; later calls just rebuild the models.
        if (list.adapter == null) {
            val context = this@UserInfoFragment.context ?: return
            list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            list.adapter = epControl.adapter
            val decoration = SectionSpacingDecoration(context, LinearLayoutManager.VERTICAL)
            decoration.setDrawable(SolidColorDrawable(context.resources.getDimensionPixelOffset(R.dimen.container_padding)))
            list.addItemDecoration(decoration)
        }

        epControl.requestModelBuild()
        epControl.talents?.let {
            // The order button is only ever shown here, never hidden again, so it stays visible
            // once any talents have arrived.
            if (it.isNotEmpty()) deal.visibility = View.VISIBLE
        }
        // Posted so the list lays itself out again after the model build has been applied.
        list.post {
            list.requestLayout()
        }
    }

    override fun onError(show: Boolean, error: Throwable?) {
        // The show flag lets the presenter report failures silently; API errors add a message
        // looked up from their error code.
        if (show) {
            if (error is ApiException) {
                tip("用户信息异常 ${ErrorMessages.getAuthMessage(error.error.errcode)}")
            } else {
                tip("用户加载异常")
            }
        }

    }

    override fun showUser(user: User) {
        this.user = user
        epControl.user = user
        updateList()
    }

    override fun showTalents(talents: List<ServiceItem>) {
        epControl.talents = talents
        updateList()
    }

    override fun showVoiceEffect(room: Room) {
        epControl.chatingRoom = room
        updateList()
    }

    override fun showSkills(flow: List<Post>) {
        epControl.userFlows = flow
        updateList()
    }


    /**
     * Tracks the scrolled distance of the list and fades the header in accordingly.
     */
    private inner class HeaderScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Running total of vertical scroll in pixels, summed from every dy.
         */
        private var scrolledDistance = 0
        /**
         * With a 1080 px wide device this is round(899.64) = 900 px of scroll for a fully opaque
         * header.
         */
        private val threshold = Math.round(UiConfig.deviceWidth * 0.833f)

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrolledDistance += dy
            if (scrolledDistance > threshold) {
                propagateAlpha(255)
            } else {
                // Linear fade: at 450 px of scroll with a 900 px threshold, alpha = 450 * 255 /
                // 900 = 127, which is still at or below the 0x7f midpoint.
                val alpha = scrolledDistance * 255 / threshold
                propagateAlpha(alpha)
            }
        }
    }

    private class SectionSpacingDecoration(context: Context, orientation: Int) : DividerItemDecoration(context, orientation) {
        private val spacing: Int = context.dip(12)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            super.getItemOffsets(outRect, view, parent, state)
            // The divider offsets from the superclass are discarded; spacing comes only from the
            // model types below, and any other model gets no offset.
            outRect.setEmpty()
            val adapter = parent.adapter
            val childAdapterPosition = parent.getChildAdapterPosition(view)
            if (adapter is EpoxyControllerAdapter) {
                // Spacing is chosen by the class of the Epoxy model at this adapter position, not
                // by the position itself.
                val className = adapter.getModelAtPosition(childAdapterPosition)::class
                when (className) {
                    EpInformationsModel::class -> {
                        // The information block gets 12 dp above and below, while the talents hint
                        // and user flows blocks get it only above.
                        outRect.top = spacing
                        outRect.bottom = spacing
                    }
                    UserTalentsHintModel::class -> outRect.top = spacing
                    UserFlowsModel::class -> outRect.top = spacing
                }
            }
        }
    }

    /**
     * The host's title bar is updated only when it is a UserInfoActivity; the fragment's own alpha
     * is always updated.
     */
    private fun propagateAlpha(alpha: Int) {
        (activity as? UserInfoActivity)?.setTitleBarAlpha(alpha)
        updateHeaderAlpha(alpha)
    }

    // Rebuilds the options menu when the alpha crosses the midpoint so the icons switch.
    private fun updateHeaderAlpha(alpha: Int) {
        val old = headerAlpha
        if (alpha != headerAlpha) {
            headerAlpha = alpha
        }
        // Only a crossing of the midpoint triggers a rebuild: going from 120 to 130 invalidates
        // the menu, while going from 130 to 200 does not.
        if (old <= 0x7f && alpha > 0x7f
                || old > 0x7f && alpha <= 0x7f) {
            activity?.supportInvalidateOptionsMenu()
        }
    }
}
