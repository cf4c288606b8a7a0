/*
 * Shows a user search screen. Text typed into the input, or sent with the keyboard's search
 * action, goes to the injected presenter, which reports back through onLoadStart, onError and
 * showUsers. The first showUsers call builds the result list, and later calls replace or append
 * items. A scroll listener asks the presenter for more results with its current keyword. Each row
 * shows an avatar, nickname, name and badges, and tapping it records a stat and opens that user's
 * info screen.
 */
package xy.ixbero.vvlive.android.ui

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.app.hideSoftInput
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.component.SearchAdminComponent
import xy.ixbero.vvlive.android.di.provider.ViewModule
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import ixbero.vvlive.android.view.UserBadgesView
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class SearchActivity : LifecycleActivity(), SearchContract.SearchView {

    private lateinit var presenter: SearchContract.SearchPresenter

    /**
     * This is method injection. The component built in onCreate calls this during inject(this), so
     * presenter is unset until then and reading it earlier throws.
     */
    @Inject
    override fun setPresenter(presenter: SearchContract.SearchPresenter) {
        this.presenter = presenter
    }
    /**
     * Stays null until the first showUsers call, and onLoadStart and onError pass it on as it is,
     * so they may hand over null.
     */
    private var adapter: ResultAdapter? = null

    /**
     * ButterKnife.bind in initContent fills these four views, so they must not be read before it
     * runs.
     */
    @BindView(R.id.refresh) lateinit var refresher: SwipeRefreshLoadingStateLayout
    @BindView(R.id.list) lateinit var resultList: RecyclerView
    @BindView(R.id.search_input) lateinit var searchInput: EditText
    @BindView(R.id.titleBar) lateinit var titleBar: Toolbar

    override fun initContent() {
        setContentView(R.layout.layout_search)
        ButterKnife.bind(this)
        // RxTextView emits the current text when subscribed and again on each change. debounce
        // holds each value until 1000 ms pass with no newer one, so typing "abc" quickly gives a
        // single search for "abc". debounce emits on a background scheduler, hence observeOn the
        // main thread before calling the presenter.
        RxTextView.textChanges(searchInput)
                .compose(createConsumer())
                .debounce(1000, TimeUnit.MILLISECONDS)
                .map(SearchTextMapper())
                .observeOn(AndroidSchedulers.mainThread()).subscribeBy { text ->
            presenter.search(text)
        }
        // The keyboard's search key searches at once, without the debounce delay, and then hides
        // the keyboard.
        searchInput.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    presenter.search(v.text.toString())
                    v.hideSoftInput()
                    // Returning true consumes the action; any other action returns false so the
                    // default handling runs.
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }
        titleBar.setNavigationOnClickListener { onHomeSelected() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SearchAdminComponent.builder()
                .viewModule(ViewModule(this))
                .appComponent(AppComponentHolder.appc)
                .build()
                .inject(this)
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    override fun onError(refresh: Boolean, ex: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, refresh, adapter)
    }

    /**
     * On the first call the list is set up with data whatever refresh says. After that, refresh
     * replaces the items and otherwise the new page is appended.
     */
    override fun showUsers(data: List<SearchContract.UserItem>, refresh: Boolean) {
        val adapter = this.adapter
        if (adapter == null) {
            val resultAdapter = ResultAdapter(this, data)
            resultList.layoutManager = LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false)
            resultList.adapter = resultAdapter
            // The load-more listener is added only together with the first adapter, so it is
            // registered once.
            resultList.addOnScrollListener(LoadMoreListener())
            this.adapter = resultAdapter
        } else {
            if (refresh) {
                adapter.setItems(data)
            } else {
                adapter.addItems(data)
            }
        }
    }

    private inner class LoadMoreListener : LoadMoreScrollListener() {
        override fun onLoadMore(recyclerView: RecyclerView) {
            // Skipping while a search runs keeps repeated scroll callbacks from starting
            // overlapping requests for the same keyword.
            if (presenter.isSearching().not()) {
                presenter.search(presenter.keyword)
            }
        }
    }

    private inner class ResultAdapter(context: Context, data: List<SearchContract.UserItem>)
        : BaseRecyclerAdapter<SearchContract.UserItem, RecyclerView.ViewHolder>(context, data) {

        /**
         * One request manager is fetched per adapter and reused for every row.
         */
        private val imageLoader = AppComponentHolder.appc.getGlideRequests()

        /**
         * Every position reports view type 1, which is the type bindUserViewHolder checks for.
         */
        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)
            if (item != null) {
                // user item
            }
            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup,
                                   viewType: Int): RecyclerView.ViewHolder {
            return createUserViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder,
                                 position: Int) {
            // The cast holds because onCreateViewHolder only ever makes UserViewHolder.
            bindUserViewHolder(holder as UserViewHolder, position)
        }

        fun createUserViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val itemView = inflater.inflate(R.layout.item_search_user, parent, false)
            return UserViewHolder(itemView)
        }

        fun bindUserViewHolder(holder: UserViewHolder, position: Int) {
            val item = getItem(position)
            // Only non-null items of type 1 are bound. Such an item must carry a user, since a
            // null user throws at the !! below.
            if (item != null && holder.itemViewType == 1) {
                val user = item.user!!
                bindItem(holder, item, user)
            }
        }

        fun bindItem(holder: UserViewHolder,
                     item: SearchContract.UserItem,
                     user: User) {
            // The default avatar serves both while loading and on failure. dontAnimate skips the
            // load transition, and circleCrop makes the image round.
            imageLoader.load(user.getHeadImageUrl())
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .dontAnimate()
                    .circleCrop()
                    .into(holder.avatar)

            holder.name.text = user.nickname
            // The secondary line shows the item's name rather than a field of the user.
            holder.slogan.text = item.name
            holder.badges.bindUser(user)
        }

    }

    private inner class UserViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        lateinit var avatar: ImageView
        lateinit var name: TextView
        lateinit var badges: UserBadgesView
        lateinit var slogan: TextView

        init {
            // Views are looked up once per holder and reused on every bind.
            bindViews(itemView)
        }

        fun bindViews(itemView: View) {
            avatar = ButterKnife.findById(itemView, R.id.avatar)
            name = ButterKnife.findById(itemView, R.id.name)
            badges = itemView.findViewById<UserBadgesView>(R.id.user_badges)
            slogan = ButterKnife.findById(itemView, R.id.desc)
            itemView.setOnClickListener(this)
        }

        /**
         * NO_POSITION means the row no longer maps to adapter data, for example after removal or
         * before layout, so the tap is ignored.
         */
        override fun onClick(v: View?) {
            val pos = adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                // Copying the mutable adapter property to a local lets Kotlin smart-cast it to
                // non-null.
                val adapter = adapter
                if (adapter != null) {
                    val item = adapter.getItem(pos)
                    if (item != null) {
                        // The click is counted even when the item has no user, and only a non-null
                        // user opens the info screen.
                        StatTracker.trackSearchResultClick()

                        val user = item.user
                        if (user != null) {
                            UserInfoActivity.start(this@SearchActivity, user)
                        }
                    }
                }
            }
        }

    }

}
