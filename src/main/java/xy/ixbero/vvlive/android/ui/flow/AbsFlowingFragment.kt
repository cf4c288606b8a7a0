/*
 * Shows a paged list of posts in a RecyclerView with swipe-to-refresh, driven by a FlowPresenter
 * that calls back into showFlows, onError and showFlowItem. Each delivered batch is wrapped in
 * FlowItem rows and either creates the adapter, replaces the list, is inserted at the top or is
 * appended. Every publisher is then reloaded through UserCache and its row redrawn. Taps on a row
 * go through one shared click listener, which records pendingFlowPosition before leaving the
 * screen. onResume uses that position with ObjectCache entries to remove or refresh the row.
 * setPresenter and onActivityReady must run before loading or creating holders, since presenter
 * and glide are lateinit.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.BackHandler
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.image.glide.GlideApp
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.disposeIfNotDisposed
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import retrofit2.HttpException
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.model.UserHolder
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.util.ErrorCodeException as ResponseException
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.LoadMoreScrollListener
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.flow.FlowingContract.FlowItem
import xy.ixbero.vvlive.android.ui.flow.FlowingContract.FlowPresenter
import xy.ixbero.vvlive.android.ui.flow.FlowingContract.FlowView
import xy.ixbero.vvlive.android.ui.im.PreviewActivity
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.user.UserCache
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

/**
 * A Fragment to display flows. Contains
 * a list and `only` one presenter.
 *
 */

abstract class AbsFlowingFragment : LazyFragment(), SwipeRefreshLayout.OnRefreshListener,
    AttachListener, BackHandler, FlowView {

    /**
     * Injected through setPresenter; reading it earlier (refresh, load-more, filter callbacks)
     * throws UninitializedPropertyAccessException.
     */
    protected lateinit var presenter: FlowPresenter
        private set
    /**
     * Assigned in onActivityReady, given to every holder in createFlowHolder, and paused or
     * resumed by FlowScrollListener.
     */
    protected lateinit var glide: ImageLoader

    @BindView(R.id.list)
    lateinit var flowList: RecyclerView

    @BindView(R.id.refresh)
    lateinit var refresher: SwipeRefreshLoadingStateLayout

    @BindView(R.id.update_tip)
    lateinit var updateTip: TextView

    @BindView(R.id.child_container)
    lateinit var conainter: ViewGroup

    /**
     * Stays null until the first showFlows call that finds a context, so the methods that read it
     * check for null and do nothing before then.
     */
    protected var adapter: FlowAdapter? = null
        private set

    private var listenBus = false

    /**
     * Holds the RxBus subscription; it is disposed and rebuilt on each onActivityReady.
     */
    private var disposables: CompositeDisposable? = null
    /**
     * Subclasses override this to receive UserHolder events; by default it returns listenBus,
     * which starts false.
     */
    protected open val isListenBus: Boolean
        get() = listenBus
    /**
     * Current tag filter, sent with currentType to presenter.updateFilter; starts as null.
     */
    private var keyword: String? = null

    /**
     * Adapter position of the row whose user or detail screen was last opened, or -1 for none; set
     * by the click handler and consumed once in onResume.
     */
    protected var pendingFlowPosition = -1
    protected val tabs = arrayListOf("hot", "new", "follow")


    /**
     * Created on first access only.
     */
    protected val filterFragment by lazy { FlowFilterFragment() }

    /**
     * A single instance, so showUpdateTip can cancel a pending hide before posting it again.
     */
    private val hideTipTask = TipHideTask()

    /**
     * Collects the publisher reloads started by fetchUsersForFlows so onDestroy can stop them from
     * touching the adapter.
     */
    private val userFetches = CompositeDisposable()

    /**
     * Filter type key; onResume refreshes for a newly created post only while this is "mine" or
     * "new".
     */
    protected var currentType = "new"
        private set

    /**
     * Copied onto each holder as inAppStyle at bind time; showFollow goes to followEnabled the
     * same way.
     */
    protected var showAvatar = true
    protected var showFollow = false

    private val clickListener = FlowClickListener()

    override fun getLayoutId(): Int {
        return R.layout.layout_simple_flowing_list
    }


    /**
     * Views are bound only when rootView exists; otherwise the lateinit view fields stay unset and
     * later access throws.
     */
    override fun initData() {
        val view = rootView
        if (view != null) {
            ButterKnife.bind(this, view)
            refresher.setColorSchemeColors(
                    ContextCompat.getColor(view.context, R.color.colorPrimary))
            refresher.setOnRefreshListener(this)
        }
    }

    /**
     * The old subscription is disposed first, so a second call does not leave two bus listeners
     * running.
     */
    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        glide = GlideApp.with(this)
        disposables.disposeIfNotDisposed()
        if (isListenBus) {
            disposables = CompositeDisposable()
            val observable = RxBus.instance.observeOfType(UserHolder::class.java)
                .observeOn(AndroidSchedulers.mainThread())
            // Each UserHolder event checks only the row at pendingFlowPosition; if its publisher
            // equals the event's user, the publisher is replaced with the event object and that
            // row is redrawn.
            observable.subscribeBy(onNext = { userHolder ->
                val position = pendingFlowPosition
                if (position != -1) {
                    val adapter = adapter
                    if (adapter != null) {
                        val item = adapter.getItem(position)
                        if (item != null && item.flow?.publisher == userHolder.user) {
                            item.flow?.publisher = userHolder.user
                            adapter.notifyItemChanged(position)
                        }
                    }
                }
            }).addTo(disposables)
        }

    }

    /**
     * Skips a refresh while a load is running; true asks the presenter to load from the top.
     */
    override fun onRefresh() {
        if (!presenter.isLoading) {
            presenter.load(true)
        }
    }

    /**
     * pendingFlowPosition is reset to -1 before use, so a row is handled once per return. Example:
     * row 3's detail was opened and that post deleted; the cached "flowDeleted" id matches the
     * post at 3, so row 3 is removed. Otherwise the row is redrawn and its publisher reloaded.
     */
    override fun onResume() {
        super.onResume()
        if (pendingFlowPosition != -1) {
            val position = pendingFlowPosition
            pendingFlowPosition = -1
            val adapter = adapter
            if (adapter != null) {
                val flowDeleted = ObjectCache.getInstance().get("flowDeleted")
                        as? Post
                val item = adapter.getItem(position)
                if (flowDeleted != null) {
                    if (item?.flow?.id == flowDeleted.id) {
                        adapter.removeItem(position)
                    } else {
                        adapter.notifyItemChanged(position)
                        refreshFlowUser(item, adapter)
                    }
                } else {
                    adapter.notifyItemChanged(position)
                    refreshFlowUser(item, adapter)
                }
            }
        }
        // A cached "flowCreated" post triggers a full refresh only for the "mine" and "new" types;
        // for any other type, onResume returns here.
        val flowCreated = ObjectCache.getInstance().get("flowCreated") as? Post
        if (flowCreated != null) {
            when (currentType) {
                "mine", "new" -> {
                }
                else -> return
            }
            onRefresh()
        }
    }

    /**
     * Reloads the row's publisher, bound to the fragment lifecycle. Fields already loaded in the
     * old user are merged in, the result is cached, and applyFollowState runs with isSend false,
     * so the list redraws only when a follow state changed.
     */
    private fun refreshFlowUser(item: FlowItem?, adapter: FlowAdapter) {
        if (item != null) {
            val post = item.flow
            if (post != null) {
                val user = post.publisher ?: return
                UserCache.loadUser(user.id)
                    .compose(bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onNext = { newUser ->
                        newUser.copyFromIfLoaded(user)
                        UserCache.cacheUser(newUser)
                        applyFollowState(adapter, newUser, false)
                    })
            }
        }
    }


    /**
     * Returns false so the back press is left to the host.
     */
    override fun handleBack(activity: Activity?): Boolean {
        return false
    }

    override fun onHostDestroy(activity: Activity?) {
        disposables.disposeIfNotDisposed()
    }

    /**
     * clear() disposes pending reloads but leaves the container usable.
     */
    override fun onDestroy() {
        userFetches.clear()
        super.onDestroy()
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    override fun setPresenter(presenter: FlowPresenter) {
        this.presenter = presenter

    }

    /**
     * The refresh indicator is always finished, but a tip appears only for errors on a fresh load.
     * Its text comes from the error type: the errcode message for ApiException, message and status
     * code for HttpException, userMessage for ResponseException, otherwise a generic text.
     */
    override fun onError(isNew: Boolean, e: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, isNew, adapter)
        if (isNew) {
            when (e) {
                is ApiException -> tip("请求异常 (" + ErrorMessages.getMessage(
                    e.error.errcode) + ")")
                is HttpException -> tip("请求异常 - " + e.message() + " " + e.code())
                is ResponseException -> tip("请求异常 - " + e.userMessage)
                else -> tip("请求异常")
            }
        }

    }

    /**
     * The offset given to fetchUsersForFlows is the adapter index of the first new item. It is 0
     * when the adapter is created, replaced or prepended to, and the old itemCount when appending.
     * Example: 20 rows plus 10 appended gives offset 20, so new item 3 updates row 23.
     */
    override fun showFlows(data: List<Post>, prepend: Boolean, replace: Boolean) {
        val list = data.map { p -> FlowItem(p) }.toMutableList()
        val adapter = adapter
        if (adapter == null) {
            val context = context
            if (context != null) {
                val newAdapter = FlowAdapter(context, list)
                val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                flowList.setLayoutManager(layoutManager)
                flowList.adapter = newAdapter
                flowList.addItemDecoration(DividerDecoration())
                flowList.addOnScrollListener(FlowScrollListener())
                // Turning off change animations stops rows from flashing each time a publisher
                // reload calls notifyItemChanged.
                val animator = flowList.itemAnimator as SimpleItemAnimator
                animator.supportsChangeAnimations = false
                this.adapter = newAdapter
                fetchUsersForFlows(list, 0)
            }
        } else if (replace) {
            adapter.setItems(list)
            // Posted so the scroll runs after the adapter change has been laid out.
            flowList.post { flowList.scrollToPosition(0) }
            fetchUsersForFlows(list, 0)
        } else {
            val messageCount: Int
            if (prepend) {
                messageCount = 0
                adapter.insertItems(0, list)
                flowList.post { flowList.scrollToPosition(0) }
                showUpdateTip(data.size)
            } else {
                messageCount = adapter.itemCount
                adapter.addItems(list)
            }
            fetchUsersForFlows(list, messageCount)
        }


    }

    /**
     * For each item with a publisher, the user is loaded, merged with loaded fields from the old
     * object, cached and set back on the post. Row i + offset is then redrawn; that index is
     * captured when the request is issued.
     */
    private fun fetchUsersForFlows(list: List<FlowItem>, offset: Int) {
        for (i in list.indices) {
            val item = list[i]
            val flow = item.flow
            if (flow != null) {
                val user = flow.publisher
                if (user != null) {
                    UserCache.loadUser(user.id)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onNext = { newUser ->
                            newUser.copyFromIfLoaded(user)
                            UserCache.cacheUser(newUser)
                            flow.publisher = newUser
                            adapter?.notifyItemChanged(i + offset)
                        }).addTo(userFetches)
                }
            }
        }


    }

    /**
     * A running fade is cancelled and the tip restarts from alpha 0. A size of 0 selects the
     * no-new-posts text. The hide task is removed and posted again for 1000 ms, so repeated calls
     * extend the display.
     */
    private fun showUpdateTip(size: Int) {
        updateTip.animate().cancel()
        updateTip.text = if (size > 0) "更新了" + size + "条动态" else "暂时没有新动态"
        updateTip.visibility = View.VISIBLE
        updateTip.alpha = 0f
        updateTip.animate().alpha(1f).start()
        updateTip.removeCallbacks(hideTipTask)
        updateTip.postDelayed(hideTipTask, 1000)
    }

    /**
     * Redraws only if the post at flowPosition still equals the given post, so a position that now
     * holds a different row is ignored.
     */
    override fun showFlowItem(post: Post, flowPosition: Int) {
        val adapter = adapter
        if (adapter != null) {
            val item = adapter.getItem(flowPosition)
            if (item != null && item.flow == post) {
                adapter.notifyItemChanged(flowPosition)
            }
        }
    }

    /**
     * The keyword is kept and the list reloads from the top.
     */
    override fun onTypeSelected(type: String, typeName: String) {
        currentType = type
        presenter.updateFilter(type, keyword, null)
        presenter.load(true)
    }

    /**
     * currentType is kept and the list reloads from the top.
     */
    override fun onTagSelected(tag: String?, key: String?) {
        keyword = tag
        presenter.updateFilter(currentType, keyword, null)
        presenter.load(true)
    }

    /**
     * Requests the next page when the base listener reports the end of the list, unless a load is
     * already running.
     */
    private inner class FlowScrollListener : LoadMoreScrollListener() {
        override fun onLoadMore(recyclerView: RecyclerView) {
            if (!presenter.isLoading) {
                presenter.load(false)
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // State 0 is RecyclerView.SCROLL_STATE_IDLE, so images load only while the list is at
            // rest and are paused during drags and flings.
            if (newState == 0) {
                glide.resumeRequests()
            } else {
                glide.pauseRequests()
            }
        }
    }

    /**
     * Holder for view type 1 (one image). Like the other holders here, it sends whole-row taps to
     * onChildClick and hands the shared listener to its base class.
     */
    protected inner class OneImageFlowHolder(view: View) : PictureViewHolder(view),
        View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
            clickListener = this@AbsFlowingFragment.clickListener
        }

        override fun onClick(v: View) {
            this@AbsFlowingFragment.clickListener.onChildClick(this, v)
        }
    }

    /**
     * Holder for view type 2 (two images).
     */
    protected inner class TwoImageFlowHolder(view: View) : FlowViewHolder(view),
        View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
            clickListener = this@AbsFlowingFragment.clickListener
        }

        override fun onClick(v: View) {
            this@AbsFlowingFragment.clickListener.onChildClick(this, v)
        }
    }

    /**
     * Holder for view type 3 (three or more images).
     */
    protected inner class MultiImageFlowHolder(view: View) : NineCellViewHolder(view),
        View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
            clickListener = this@AbsFlowingFragment.clickListener
        }

        override fun onClick(v: View) {
            this@AbsFlowingFragment.clickListener.onChildClick(this, v)
        }
    }

    /**
     * Holder for view type 0 (no images, or the row or post is missing).
     */
    protected inner class DefaultFlowHolder(view: View) : FlowViewHolder2(view),
        View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
            clickListener = this@AbsFlowingFragment.clickListener
        }

        override fun onClick(v: View) {
            this@AbsFlowingFragment.clickListener.onChildClick(this, v)
        }
    }

    /**
     * Shared by all holders; the plain onClick does nothing, and taps arrive through onChildClick
     * and onItemClick.
     */
    private inner class FlowClickListener : FlowItemClickListener {
        override fun onClick(v: View?) {

        }

        /**
         * Taps on a row that has left the adapter (NO_POSITION) are dropped. The tapped view picks
         * the action. Opening a user or detail screen sets pendingFlowPosition so onResume can
         * refresh that row. The detail screen gets its post through the ObjectCache "flow" key,
         * not intent extras.
         */
        fun onChildClick(holder: FlowViewHolder2, view: View?) {
            val adapter = adapter

            if (adapter != null) {
                var position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                val item = adapter.getItem(position) ?: return
                val flow = item.flow
                when (view) {
                    // The avatar opens the publisher's room through RoomEnterHelper.
                    holder.avatar -> {
                        val user = flow?.publisher ?: return
                        pendingFlowPosition = position
                        if (context != null) {
                            RoomEnterHelper.enterRoom(activity, user)
                        }
                    }
                    holder.nameView -> {
                        val user = flow?.publisher ?: return
                        pendingFlowPosition = position
                        val context = context
                        if (context != null) {
                            UserInfoActivity.start(context, user)
                        }
                    }
                    // A tap on the row opens the detail screen; flow!! throws if the item has no
                    // post.
                    holder.itemView -> {
                        ObjectCache.getInstance().put("flow", flow!!)
                        pendingFlowPosition = position
                        startActivity(Intent(activity, FlowDetailActivity::class.java))
                    }
                    // The position is passed so the presenter can call showFlowItem back for this
                    // row.
                    holder.likePanel -> {
                        if (flow != null) {
                            presenter.togglePostLike(flow, position)
                        }
                    }
                    // Same as a row tap, plus a "toComment" flag in ObjectCache for the detail
                    // screen.
                    holder.commentPanel -> {
                        ObjectCache.getInstance().put("flow", flow!!)
                        ObjectCache.getInstance().put("toComment", true)
                        pendingFlowPosition = position
                        startActivity(Intent(activity, FlowDetailActivity::class.java))
                    }
                    // Plays the voice clip whose URL is stored in the post's cover field.
                    holder.playButton -> {
                        val url = flow?.cover
                        if (url != null) {
                            holder.playVoice(url, holder.voiceEffect)
                        }
                    }
                    // Sends a follow request. Exceptions other than ApiException are turned into
                    // ApiException when ApiError.fromException finds an error body, so errcodes
                    // can be compared.
                    holder.followButton -> {
                        val user = flow?.publisher ?: return
                        AppComponentHolder.appc.getApi()
                            .followUser(user.id)
                            .compose(bindToLifecycle<Any>())
                            .onErrorResumeNext { t ->
                                val err = if (t is ApiException) {
                                    t
                                } else if (t is Exception) {
                                    ApiError.fromException(t)?.let { ApiException(it, t) } ?: t
                                } else {
                                    t
                                }
                                // error 400701 is treated as a successful follow
                                if (err is ApiException && err.error.errcode == 400701) {
                                    Completable.complete()
                                } else
                                    Completable.error(err)
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(onError = { e ->
                                var error = e
                                if (error !is ApiException && error is Exception) {
                                    val apiError = ApiError.fromException(error)
                                    if (apiError != null) {
                                        error = ApiException(apiError, error)
                                    }
                                }
                                // error 400702 is reported through a dialog
                                if ((error as? ApiException)?.error?.errcode == 400702) {
                                    ErrorMessages.showUnblockDialog(context)
                                }
                            },
                                    onComplete = {
                                        user.follow = 1
                                        UserCache.cacheUser(user)
                                        tip("已关注 " + user.nickname)
                                        applyFollowState(adapter, user, true)
                                    })
                    }
                }
            }
        }

        /**
         * Image taps: with more than one image, the list preview opens at index childId; with a
         * single image, the holder opens images[childId] itself.
         */
        override fun onItemClick(holder: FlowViewHolder2, view: View, childId: Int) {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION && adapter != null) {
                val item = adapter!!.getItem(position)
                val flow = item?.flow
                val images = flow?.images
                if (images != null) {
                    if (images.size > 1) {
                        val links = images.map { it.url }
                        PreviewActivity.startPreviewList(holder.itemView.context, links,
                            childId)
                    } else {
                        holder.openPreview(images[childId])
                    }
                }
            }
        }
    }

    protected inner class FlowAdapter(context: Context, items: List<FlowItem>?) :
        BaseRecyclerAdapter<FlowItem, RecyclerView.ViewHolder>(context, items) {

        /**
         * The type is picked from imageCount: 0 or less gives 0, 1 gives 1, 2 gives 2, and more
         * gives 3. Example: 5 images gives type 3. A missing item or post also gives 0.
         */
        override fun getItemViewType(position: Int): Int {
            var itemViewType = 0
            val item = getItem(position)
            if (item != null) {
                val flow = item.flow
                if (flow != null) {
                    itemViewType = when {
                        flow.imageCount <= 0 -> 0
                        flow.imageCount == 1 -> 1
                        flow.imageCount == 2 -> 2
                        else -> 3
                    }
                }
            }
            return itemViewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createFlowHolder(parent, viewType)
        }

        /**
         * The cast holds because createFlowHolder returns only FlowViewHolder2 subclasses.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindHolder(holder as FlowViewHolder2, position)
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            recycleFlowHolder(holder as FlowViewHolder2)
        }

        fun createFlowHolder(parent: ViewGroup, viewType: Int): FlowViewHolder2 {
            val viewHolder: FlowViewHolder2 = when (viewType) {
                1 -> {
                    val view = inflater.inflate(R.layout.item_flowing_1, parent, false)
                    OneImageFlowHolder(view)
                }
                2 -> {
                    val view = inflater.inflate(R.layout.item_flowing_2, parent, false)
                    TwoImageFlowHolder(view)
                }
                3 -> {
                    val view = inflater.inflate(R.layout.item_flowing_mutil, parent, false)
                    MultiImageFlowHolder(view)
                }
                else -> {
                    val view = inflater.inflate(R.layout.item_flowing, parent, false)
                    DefaultFlowHolder(view)
                }
            }
            // glide must already be set by onActivityReady, or this access throws.
            viewHolder.glide = glide
            return viewHolder
        }

        /**
         * The style flags are set before bind so that bind renders with them.
         */
        fun bindHolder(holder: FlowViewHolder2, position: Int) {
            val item = getItem(position)
            if (item != null) {
                holder.inAppStyle = showAvatar
                holder.followEnabled = showFollow
                holder.bind(item, position)
            }
        }

        /**
         * Runs the base recycling, then calls onShown on the holder.
         */
        fun recycleFlowHolder(holder: FlowViewHolder2) {
            super.onViewRecycled(holder)
            holder.onShown()
        }
    }

    /**
     * Fades the tip out and hides it when the fade ends. The listener is cleared in both callbacks
     * because a ViewPropertyAnimator keeps its listener for later animations, such as the fade-in
     * in showUpdateTip.
     */
    private inner class TipHideTask : Runnable {
        override fun run() {
            updateTip.removeCallbacks(this)
            updateTip.animate().alpha(0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        updateTip.animate().setListener(null)
                        updateTip.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                        updateTip.animate().setListener(null)
                    }
                }).start()
        }
    }

    /**
     * Walks every item; each row whose publisher equals user gets this user object, and
     * followStateChanged is ORed into the result. Example: a user with three posts updates all
     * three rows. A full redraw happens when isSend is true or any row changed.
     */
    private fun applyFollowState(adapter: FlowAdapter, user: User, isSend: Boolean) {
        var modified = adapter.items?.fold(false) { acc, item ->
            val flow = item.flow
            val fl = flow?.publisher
            if (fl == user) {
                val changed = user.followStateChanged(fl)
                flow?.publisher = user
                acc or changed
            } else acc
        } ?: false
        if (isSend || modified) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * A decorator implementation for item decoration,
     * Draw a [dividerHeight] gap between items.
     *
     */
    private class DividerDecoration : RecyclerView.ItemDecoration() {

        /**
         * Reused on every draw to avoid allocating per frame.
         */
        private val rect = Rect()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Bottom gap added under each item, taken from UiConfig.pageSize.
         */
        private val dividerHeight = UiConfig.pageSize

        init {
            paint.color = Color.WHITE
            paint.style = Paint.Style.FILL
        }

        /**
         * ItemDecoration.onDraw paints beneath the item views, so each child's hit rect is filled
         * white and the gaps keep the list background.
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
            val cc = parent.childCount
            val c1 = cc - 1

            for (i in 0..c1) {
                val view = parent.getChildAt(i)
                view.getHitRect(rect)
                canvas.drawRect(rect, paint)
            }
        }

        /**
         * Every item gets the same bottom offset, whatever its view type.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
            state: RecyclerView.State?) {
            val vh = parent.getChildViewHolder(view)
            val vt = vh.itemViewType
            outRect.bottom = dividerHeight
        }
    }
}
