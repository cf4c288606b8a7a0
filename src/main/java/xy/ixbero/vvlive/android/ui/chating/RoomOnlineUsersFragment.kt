/*
 * Shows the users online in a chat room as a pull-to-refresh list that loads further pages as it
 * scrolls, for a fragment that loads lazily. onActivityReady gets the chat room component from the
 * host activity and injects the presenter. Showing the fragment, pulling to refresh or scrolling
 * near the end calls presenter.loadRoomList. The presenter answers through showRoomList,
 * onLoadStart and onError. The nested adapter builds each row in code with Anko and fills it from
 * a User, and a click on a row opens that user's info page.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.base.ui.util.DensityUtil
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.customView
import javax.inject.Inject
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.supplier.Supplier
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.TextStyles
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import ixbero.vvlive.android.view.UserBadgesView
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class RoomOnlineUsersFragment : LazyFragment(),
        SwipeRefreshLayout.OnRefreshListener, ChatRoomContract.View2 {
    /**
     * Bound by ButterKnife in initData, so it is not set before then.
     */
    @BindView(R.id.list)
    lateinit var list: RecyclerView
    @BindView(R.id.refresh)
    lateinit var refresher: SwipeRefreshLoadingStateLayout
    /**
     * Assigned either by inject in onActivityReady or through setPresenter. loadRoomList(true)
     * reloads from the start and loadRoomList(false) asks for the next page.
     */
    @Inject
    private lateinit var presenter: ChatRoomContract.Presenter

    override fun setPresenter(presenter: ChatRoomContract.Presenter) {
        this.presenter = presenter
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_chat_room_online
    }

    override fun initData() {
        // With no root view nothing is bound, and later access to the lateinit views would throw.
        val root = rootView ?: return
        ButterKnife.bind(this, root)
        refresher.setColorSchemeResources(R.color.colorPrimary)
        refresher.setOnRefreshListener(this)
    }

    override fun onRefresh() {
        presenter.loadRoomList(true)
    }

    /**
     * The first result always creates the adapter from its data, whatever refreshData is. After
     * that, false appends and true replaces. For example, a first page of 20 users and then a page
     * of 20 more with refreshData false gives 40 rows.
     */
    override fun showRoomList(data: List<User>, refreshData: Boolean) {
        val adapter = adapter
        if (adapter == null) {
            // If the fragment has no context, the result is dropped and adapter stays null, so the
            // next result tries to create it again.
            val context = context ?: return
            val newAdapter = OnlineUsersAdapter(context, data)
            list.layoutManager = LinearLayoutManager(context)
            list.adapter = newAdapter
            // Added only together with the first adapter, so only one scroll listener is ever
            // attached.
            list.addOnScrollListener(OnlineUsersScrollListener())
            this.adapter = newAdapter
        } else if (!refreshData) {
            adapter.addItems(data)
        } else {
            adapter.setItems(data)
        }
    }

    /**
     * Null until the first result is shown. The RoomEnterHelper calls below may therefore receive
     * null.
     */
    private var adapter: OnlineUsersAdapter? = null

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        // The host activity must implement Supplier; if it does not, this cast throws
        // ClassCastException.
        val component = (activity as Supplier<ChatRoomComponent>).get()
        // The module wraps this fragment as the view, and the parent chat room component supplies
        // shared dependencies. The presenter must be assigned before onVisibleLoad or onRefresh
        // use it.
        RoomOnlineUsersComponentImpl.builder()
                .onlineUsersModule(OnlineUsersModule(this))
                .chatRoomComponent(component)
                .build()
                .inject(this)
    }

    override fun onVisibleLoad() {
        super.onVisibleLoad()
        presenter.loadRoomList(true)
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    override fun onError(isRefresh: Boolean, error: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, isRefresh, adapter)
    }

    private inner class OnlineUsersScrollListener : xy.ixbero.vvlive.android.ui.LoadMoreScrollListener() {
        /**
         * The isLoading check stops a second page request while one is still running, because
         * scrolling can call onLoadMore many times.
         */
        override fun onLoadMore(recyclerView: RecyclerView) {
            if (!presenter.isLoading()) {
                presenter.loadRoomList(false)
            }
        }
    }

    class OnlineUsersAdapter(context: Context, data: List<User>) : BaseRecyclerAdapter<User, RecyclerView.ViewHolder>(context, data) {
        /**
         * Fetched once for each adapter and used for every avatar.
         */
        private val imageLoader = AppComponentHolder.appc.getGlideRequests()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return buildItemView(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because buildItemView creates a UserViewHolder for every viewType.
            bindItem(holder as UserViewHolder, position)
        }

        fun buildItemView(parent: ViewGroup, viewType: Int): UserViewHolder {
            // LinearLayout is horizontal by default: a 48dp avatar, then a text area with weight 1
            // that takes the rest of the width. The ids set below are the ones UserViewHolder
            // looks up.
            val view = LinearLayout(context).apply {
                val padding = DensityUtil.dp(12)
                setPadding(padding, padding, padding, padding)
                gravity = Gravity.CENTER_VERTICAL
                dividerDrawable = ContextCompat.getDrawable(context, R.drawable.bg_item_divider8)
                showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE

                //头像
                imageView {
                    id = R.id.icon
                    layoutParams = LinearLayout.LayoutParams(dip(48), dip(48))
                    setImageResource(R.drawable.ic_default_avatar)
                }

                relativeLayout {
                    layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                            .apply {
                                weight = 1.0f
                            }

                    //昵称
                    textView {
                        id = R.id.text
                        TextStyles.singleLineStyle(this)
                    }.lparams(wrapContent, wrapContent) {
                        leftMargin = UiConfig.pageSize
                        alignParentLeft()
                        alignParentRight()
                    }

                    //用户标签
                    customView<UserBadgesView>(R.style.UserBadges_Simple) {
                        id = R.id.user_badges
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = UiConfig.pageSize
                        below(R.id.text)
                        sameLeft(R.id.text)
                    }

                    //管理员标签
                    imageView {
                        id = R.id.admin_tag
                        imageResource = R.mipmap.ic_admin
                        // Hidden by default. bindItem sets its visibility on each bind.
                        visibility = View.GONE
                    }.lparams(wrapContent, wrapContent) {
                        alignParentRight()
                        centerVertically()
                    }
                }
            }
            return UserViewHolder(view)
        }

        fun bindItem(holder: UserViewHolder, position: Int) {
            // A null list or a null entry returns early and leaves the row's earlier content in
            // place.
            val data = items ?: return
            val item = data[position] ?: return
            holder.text.text = item.nickname
            // Requested at 48dp to match the avatar view size.
            imageLoader.asBitmap().load(item.getHeadImageUrl())
                    .override(DensityUtil.dp(48), DensityUtil.dp(48))
                    .into(holder.icon)
            holder.userBadges.bindUser(item)
            // Set again on each bind, so a recycled row opens the user it now shows.
            holder.itemView.setOnClickListener { UserInfoActivity.start(context, item) }
            // Set in both branches because rows are recycled and may still carry an earlier user's
            // state.
            holder.adminTag.visibility = if (item.isRefreshed) View.VISIBLE else View.GONE
        }
    }

    class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up once for each holder, so binding does not search the view tree.
         */
        val icon = view.findViewById<View>(R.id.icon) as ImageView
        val text = view.findViewById<View>(R.id.text) as TextView
        val userBadges: UserBadgesView = itemView.findViewById(R.id.user_badges)
        val adminTag = view.findViewById<ImageView>(R.id.admin_tag)
    }
}
