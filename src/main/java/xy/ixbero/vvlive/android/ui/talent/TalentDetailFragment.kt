/*
 * Shows a talent's service detail with its comments, and lets other users chat, order or report
 * it. When the activity is ready, it reads the ServiceItem stored in ObjectCache under "talent",
 * injects itself and asks the presenter to load it. The presenter answers through onLoadStart,
 * onError, showTalent and showComments. showTalent builds the TalentControl and its grid once, and
 * later calls only swap the controller's data and rebuild models. The chat and order buttons stay
 * disabled until the first showTalent, and they pass data to the next screen through ObjectCache
 * keys.
 */
package xy.ixbero.vvlive.android.ui.talent

import android.animation.Animator
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button

import butterknife.BindView
import butterknife.ButterKnife

import dagger.android.support.AndroidSupportInjection

import io.reactivex.android.schedulers.AndroidSchedulers

import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Comment
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.BottomOptionsDialogFragment
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.im.ChatActivity
import xy.ixbero.vvlive.android.ui.order.OrderConfirmActivity
import xy.ixbero.vvlive.android.ui.talent.epoxy.TalentControl
import xy.ixbero.vvlive.android.ui.user.ReportActivity
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.user.UserCache
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class TalentDetailFragment : LazyFragment(), View.OnClickListener, TalentDetailContract.TalentView {

    /**
     * Created on the first showTalent that has a context. showComments does nothing while it is
     * null.
     */
    private var control: TalentControl? = null
    @BindView(R.id.action_panel)
    lateinit var actionPanel: View
    @BindView(R.id.im)
    lateinit var goIm: Button

    /**
     * Set in onActivityReady and replaced by every showTalent. onClick and the report callback
     * read it, so they need it to be set.
     */
    private lateinit var talent: ServiceItem

    @BindView(R.id.list)
    lateinit var list: RecyclerView
    @BindView(R.id.deal)
    lateinit var deal: Button
    private lateinit var presenter: TalentDetailContract.TalentPresenter

    override fun setPresenter(presenter: TalentDetailContract.TalentPresenter) {
        this.presenter = presenter
    }
    @BindView(R.id.refresh) lateinit var refresher: SwipeRefreshLoadingStateLayout

    override fun getLayoutId(): Int {
        return R.layout.layout_talent_detail
    }

    override fun initData() {
        // Fails loudly, because the bindings and listeners below cannot work without a root view.
        val view = rootView ?: throw AssertionError("root view must not be null")
        ButterKnife.bind(this, view)
        // The buttons start disabled because their clicks read the lateinit talent. Enabling them
        // before showTalent could throw.
        goIm.apply {
            setOnClickListener(this@TalentDetailFragment)
            isEnabled = false
        }
        deal.apply {
            setOnClickListener(this@TalentDetailFragment)
            isEnabled = false
        }
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        ObjectCache.getInstance().get("talent").let {
            if (it !is ServiceItem) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefaultLogger().error("Talent is null in detail.", null)
                }
                activity?.finish()
            } else {
                // Injection runs only for a valid talent. The presenter is lateinit, so it must be
                // injected before loadTalent.
                AndroidSupportInjection.inject(this)
                this.talent = it
                // The cached item is passed as well as its id, so the presenter has data before
                // any network result.
                presenter.loadTalent(talent.id, talent)
                UserManager.instance.let {
                    // The report menu is offered only for services owned by someone else.
                    if (it.isCurrentUser(talent.user).not()) {
                        setHasOptionsMenu(true)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_more, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.more -> {
                fragmentManager?.let { manager ->
                    BottomOptionsDialogFragment.Builder()
                            .setOptions(listOf("举报服务"))
                            .setCallback { which ->
                                if (which != android.R.id.closeButton) {
                                    context?.let { ReportActivity.startTalentReport(it, talent) }
                                }
                            }
                            .show(manager)
                    // Consumed only when the dialog was shown. With no fragment manager it returns
                    // false.
                    true
                } ?: false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("服务")
    }

    override fun onClick(view: View?) {
        when (view) {
            deal -> {
                StatTracker.trackOrderSource("talent")
                // Puts the current talent back under the "talent" key before starting the order
                // screen.
                ObjectCache.getInstance().put("talent", talent)
                startActivity(Intent(activity, OrderConfirmActivity::class.java))
            }
            goIm -> {
                // The chat screen is opened after storing the owner's user id under "imcId".
                ObjectCache.getInstance().put("imcId", talent.user.id)
                startActivity(Intent(activity, ChatActivity::class.java))

            }
        }
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, null)
    }

    override fun onError(refreshing: Boolean, cause: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, refreshing, null)
    }

    override fun showTalent(talent: ServiceItem) {
        this.talent = talent
        if (control == null) {
            // A detached fragment returns early, skipping setup and button enabling, so control
            // stays null.
            val currentContext = context ?: return
            TalentControl(currentContext, talent).also { control = it }.let { talentControl ->
                talentControl.setSpanCount(4)
                GridLayoutManager(currentContext, 4).apply {
                    spanSizeLookup = talentControl.spanSizeLookup
                }.let { layoutManager ->
                    list.apply {
                        setLayoutManager(layoutManager)
                        addItemDecoration(TalentDividerDecoration())
                        setAdapter(talentControl.adapter)
                    }
                }
            }
        }
        // This runs on every call, including the first. It updates the talent and rebuilds the
        // models.
        control?.apply {
            this.talent = talent
            requestModelBuild()
        }
        // Each call fetches the owner's user again. Each result replaces talent.user on the main
        // thread and rebuilds the models, so newer profile data replaces the copy inside the item.
        UserCache.loadUser(talent.user.id)
                .compose(createConsumer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    talent.user = it
                    control?.requestModelBuild()
                })
        goIm.isEnabled = true
        deal.isEnabled = true
        UserManager.instance.user?.let {
            // When the owner views their own service, the action panel slides down by its own
            // height. It then becomes GONE, so it no longer takes layout space. If the panel has
            // not been laid out, its height is 0, and it just hides at the end.
            if (it.id == talent.user.id) {
                actionPanel.animate()
                        .translationY(actionPanel.height.toFloat())
                        .setListener(object : Animator.AnimatorListener {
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
                        .start()
            }
        }
    }

    /**
     * Comments arriving before the controller exists are not kept.
     */
    override fun showComments(comments: List<Comment>) {
        control?.apply {
            this.comments = comments
            requestModelBuild()
        }
    }


    // Fills each item's bounds white and adds a top gap above some Epoxy models.
    private class TalentDividerDecoration : RecyclerView.ItemDecoration() {

        /**
         * A Rect reused on every draw, so no object is allocated per child per frame.
         */
        private val dividerRect = Rect()

        /**
         * Used directly as outRect.top, so it is a pixel height.
         */
        private val dividerSize = UiConfig.pageSize

        private val dividerPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
            super.onDraw(c, parent, state)
            // ItemDecoration.onDraw paints beneath the item views. Each visible child's hit rect,
            // which includes any translation, is filled white. Gaps set by getItemOffsets fall
            // outside these rects and keep the list's background.
            for (i in 0 until parent.childCount) {
                parent.getChildAt(i).let {
                    it.getHitRect(dividerRect)
                    c.drawRect(dividerRect, dividerPaint)
                }
            }
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            super.getItemOffsets(outRect, view, parent, state)
            // Offsets apply only under an EpoxyControllerAdapter. With any other adapter, no item
            // gets a gap.
            parent.adapter.let { adapter ->
                if (adapter is com.airbnb.epoxy.EpoxyControllerAdapter) {
                    parent.getChildAdapterPosition(view).let { position ->
                        if (position != RecyclerView.NO_POSITION) {
                            adapter.getModelAtPosition(position)?.let {
                                // Models whose id() is 7 or 2 get a dividerSize gap above
                                // them. All other models get none.
                                if (it.id() == 7L) {
                                    outRect.top = dividerSize
                                } else if (it.id() == 2L) {
                                    outRect.top = dividerSize
                                }
                            }
                        }
                    }
                }
            }
        }

    }
}
