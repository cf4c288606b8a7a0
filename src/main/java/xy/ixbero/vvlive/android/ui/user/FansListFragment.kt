/*
 * Shows a paged list of the current user's fans, each with an avatar, name, badges and an optional
 * follow button. The first lazy load restarts the Pager. Each page comes from getFanList, updates
 * the Pager through pagingMapper, is turned into a user list by UserListMapper and reaches
 * showUsers on the main thread. Scrolling near the end asks for the next page, but only while no
 * request is running. Follow clicks change the row at once and then call followUser, which reverts
 * the change if the request fails. Every subscription goes into disposables, which onDestroyView
 * clears.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import butterknife.ButterKnife
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.customView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.rightPadding
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.CursorPage
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.auth.PagerConsumer
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.LoadMoreScrollListener
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.user.UserCache
import ixbero.vvlive.android.view.UserBadgesView
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class FansListFragment : LazyFragment(), ErrorHandler, AttachListener {
    lateinit var refresher: SwipeRefreshLoadingStateLayout
    lateinit var list: RecyclerView

    /**
     * Stays null until the first page arrives, because showUsers builds the adapter and wires up
     * the list at that point.
     */
    private var adapter: FansAdapter? = null
    /**
     * Set when a row opens the user info screen, so that onResume can reload that user and redraw
     * its row.
     */
    private var pendingUser: User? = null
    private val paging = Pager()
    private val pagingMapper = PagerConsumer(paging)
    /**
     * Holds the page request in progress; doFinally sets it back to null, and isRequesting reads
     * it.
     */
    private var loading: Disposable? = null
    private val disposables = CompositeDisposable()

    override fun getLayoutId() = 0

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        AnkoContext.create(context!!, container, false).apply {
            refresher = customView<SwipeRefreshLoadingStateLayout> {
                isEnabled = false
                list = recyclerView {
                    id = R.id.list
                    leftPadding = UiConfig.cacheSize
                    rightPadding = UiConfig.cacheSize
                    clipToPadding = false
                    fitsSystemWindows = true
                }
            }
        }.view

    override fun onHostDestroy(activity: Activity?) {}
    override fun onLazyLoad() {
        super.onLazyLoad()
        requestUsers(true)
    }

    override fun initData() {}

    /**
     * Called from the onStart hook of each page request.
     */
    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    /**
     * A tip is shown only when the first page fails; later pages and successful loads just end the
     * refresh state.
     */
    override fun onError(isInitialLoad: Boolean, error: Throwable?) {
        if (isInitialLoad) {
            if (error is ApiException) {
                tip("加载列表异常 ${error.error.errcode}")
            } else {
                tip("加载列表异常")
            }
        }

        RoomEnterHelper.finishRefresh(refresher, isInitialLoad, adapter)
    }

    override fun onResume() {
        super.onResume()
        // The field is cleared first, so the reload runs once per visit to the user info screen.
        pendingUser?.let { user ->
            pendingUser = null
            adapter?.items?.let { items ->
                var index = -1
                val item = items.firstOrNull {
                    index++
                    it.user == user
                } ?: return
                disposables.add(UserCache.loadUser(user.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onNext = {
                        item.user = it
                        item.following = it.follow != -1 && it.isFollowed.not()

                        adapter?.notifyItemChanged(index)
                    }))
            }
        }
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * The first call creates and attaches the adapter and ignores isFirstPage. Later calls replace
     * the items for a first page and append them otherwise.
     */
    fun showUsers(isFirstPage: Boolean, users: List<User>) {
        val items = users.map {
            FanItem(it, it.follow != -1 && it.isFollowed.not())
        }.toMutableList()
        val adapter = adapter
        if (adapter == null) {
            val context = context ?: return
            val adapter = FansAdapter(context, items)
            list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            list.adapter = adapter
            list.addOnScrollListener(FansScrollListener())
            val animator = list.itemAnimator
            if (animator is SimpleItemAnimator) {
                // Turning off change animations makes notifyItemChanged redraw the row in place,
                // with no cross-fade.
                animator.supportsChangeAnimations = false
            }
            this.adapter = adapter
        } else {
            if (isFirstPage) {
                adapter.setItems(items)
            } else {
                adapter.addItems(items)
            }
        }
    }

    /**
     * True only when a request exists and is not yet disposed.
     */
    private val isRequesting: Boolean
        get() = loading?.isDisposed == false

    private fun requestUsers(isFirstPage: Boolean) {
        if (isFirstPage) {
            paging.restart()
        }

        // If the Pager reports that nothing more can be loaded, the call does nothing and loading
        // stays unchanged.
        if (!paging.canLoadMore()) {
            return
        }

        val cursor = paging.cursorIfPresent
        loading = AppComponentHolder.appc.getApi().getFanList(cursor).singleOrError()
            .compose(createConsumer())
            .doOnSuccess(pagingMapper)
            .map(UserListMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                loading = null
            }
            .subscribeBy(onStart = {
                onLoadStart()
            }, onError = {
                var error = it
                // Wrap recognised failures so the error code can be shown
                if (error !is ApiException && error is Exception) {
                    val apiError = ApiError.fromException(error)
                    if (apiError != null) {
                        error = ApiException(apiError, error)
                    }
                }
                onError(isFirstPage, error)
            }) {
                showUsers(isFirstPage, it)
                // The success path reuses onError with isInitialLoad false to end the refresh
                // state without a tip.
                onError(false, null)
            }
        loading?.let { disposables.add(it) }
    }

    private fun followUser(userId: String, follow: Boolean) {
        val api = AppComponentHolder.appc.getApi()
        val completable: Completable
        val followValue: Int
        // followValue is written into the cached user once the request succeeds.
        if (follow) {
            completable = api.followUser(userId)
            followValue = 1
        } else {
            completable = api.unfollowUser(userId)
            followValue = -1
        }

        disposables.add(completable
            .andThen(UserCache.loadUser(userId))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {
                var error = it
                if (error !is ApiException && error is Exception) {
                    val apiError = ApiError.fromException(error)
                    if (apiError != null) {
                        error = ApiException(apiError, error)
                    }
                }
                val apiException = error as? ApiException
                if (apiException != null && apiException.error.errcode == 400702) {
                    ErrorMessages.showUnblockDialog(context)
                }
                adapter?.items?.forEachIndexed { index, item ->
                    if (item.user.id == userId && item.user.isFollowed == follow) {
                        item.user.follow = if (follow) 0 else 1
                        adapter?.notifyItemChanged(index)
                    }
                }
            }, onNext = {
                if (it.isLoaded) {
                    it.follow = followValue
                    UserCache.cacheUser(it)
                }
            }))
    }

    private inner class FansScrollListener : LoadMoreScrollListener() {
        override fun onLoadMore(recyclerView: RecyclerView) {
            // The guard stops a second page request while one is still in flight.
            if (!isRequesting) {
                requestUsers(false)
            }
        }
    }

    private inner class FansAdapter(context: Context, data: List<FanItem>) : BaseRecyclerAdapter<FanItem, FansViewHolder>(context, data) {
        private val imageLoader = AppComponentHolder.appc.getGlideRequests()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FansViewHolder {
            val view = inflater.inflate(R.layout.item_relation_fans_user, parent, false)
            return FansViewHolder(view)
        }

        override fun onBindViewHolder(holder: FansViewHolder, position: Int) {
            val item = getItem(position) ?: return
            bindItem(holder, item)
        }

        /**
         * The follow button is shown only when item.following is true, and its label follows
         * isFollowed.
         */
        fun bindItem(holder: FansViewHolder, item: FanItem) {
            val user = item.user
            imageLoader.load(user.getHeadImageUrl())
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .centerCrop()
                .circleCrop()
                .into(holder.avatar)
            holder.nameView.text = user.nickname
            holder.badgesView.bindUser(user)
            if (item.following) {
                holder.followButton.visibility = View.VISIBLE
                holder.followButton.text = if (user.isFollowed.not()) {
                    "+关注"
                } else {
                    "已关注"
                }
            } else {
                holder.followButton.visibility = View.GONE
            }
        }
    }

    /**
     * The same listener handles taps on the whole row and on the follow button, and onClick tells
     * them apart by the clicked view.
     */
    private inner class FansViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),  View.OnClickListener {
        lateinit var avatar: ImageView
        lateinit var nameView: TextView
        lateinit var badgesView: UserBadgesView
        lateinit var followButton: Button

        init {
            bindViews(itemView)
        }

        fun bindViews(itemView: View) {
            avatar = ButterKnife.findById(itemView, R.id.avatar)
            nameView = ButterKnife.findById(itemView, R.id.name)
            badgesView = itemView.findViewById(R.id.user_badges)
            followButton = itemView.findViewById(R.id.follow)

            itemView.setOnClickListener(this)
            followButton.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // Returns early for a row that is being removed or has no position yet.
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            val adapter = adapter ?: return
            val item = adapter.getItem(position) ?: return
            val user = item.user
            if (v == itemView) {
                // Jump to user info
                val context = context ?: return
                StatTracker.trackOpenUserInfo("fans", user.id)
                UserInfoActivity.start(context, user)
                pendingUser = user
            } else if (v == followButton) {
                // Follow
                val follow = user.isFollowed.not()
                followUser(user.id, follow)
                user.follow = if (user.isFollowed) 0 else 1
                this@FansListFragment.adapter?.notifyItemChanged(position)
            }
        }
    }

    class FanItem(
        var user: User,
        var following: Boolean
    )

    private object UserListMapper : Function<CursorPage<User>, List<User>> {
        override fun apply(t: CursorPage<User>): List<User> {
            // Null data gives an empty list; otherwise the data is copied into a new mutable list.
            return t.data?.toMutableList() ?: ArrayList()
        }
    }
}
