/*
 * Shows a ranked list of users with their scores inside a chat room, with the first three sharing
 * one header row and each later user on a numbered row. On activity ready, the fragment builds its
 * injector from the host's ChatRoomComponent and receives the presenter through setPresenter.
 * First visible load and pull-to-refresh both call presenter.onLoadMore. The presenter answers
 * through onLoadStart, onDataLoaded and onError. onDataLoaded stamps each item with the current
 * mode and hands the list to ContributionAdapter, which splits it into a top-three slice and the
 * rest.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.base.ui.util.DensityUtil
import kotlin.math.max
import kotlin.math.min
import ixbero.vvlive.android.view.UserBadgesView
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.model2.UserWithContribution
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity

/**
 * Acts as the view half of RoomContributionContract; the presenter reaches it only through the
 * overridden callbacks below.
 */
class RoomContributionFragment: xy.ixbero.android.base.app.LazyFragment(), RoomContributionContract.RoomContributionView {
    @BindView(R.id.list)
    lateinit var list: RecyclerView
    @BindView(R.id.refresh)
    lateinit var refresher: SwipeRefreshLoadingStateLayout
    /**
     * Created empty so isEmpty checks in onLoadStart and onError work before the first load.
     */
    private val adapter = ContributionAdapter(listOf())

    private lateinit var presenter: RoomContributionContract.RoomContributionPresenter

    override fun setPresenter(presenter: RoomContributionContract.RoomContributionPresenter) {
        this.presenter = presenter
    }

    /**
     * Read only in onDataLoaded, so a change made with setContributionMode affects items from the
     * next load on, not rows already shown.
     */
    private var contributionMode = true

    fun setContributionMode(contributionMode: Boolean) {
        this.contributionMode = contributionMode
    }

    /**
     * Returns the mode flag, which onDataLoaded copies onto each item.
     */
    override fun isLoading(): Boolean {
        return contributionMode
    }

    override fun getLayoutId() = R.layout.layout_chat_room_online

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        // This throws ClassCastException unless the host activity implements
        // Supplier<ChatRoomComponent>. Injection here must set presenter before
        // onVisibleLoad or onRefresh call loadData.
        val component = (activity as xy.ixbero.android.supplier.Supplier<ChatRoomComponent>).get()
        RoomContributionComponentImpl.builder()
                .roomContributionModule(RoomContributionModule(this))
                .chatRoomComponent(component)
                .build()
                .inject(this)
    }

    /**
     * Binding happens only when rootView exists; otherwise list and refresher stay unset.
     */
    override fun initData() {
        rootView?.let {
            // Must run first, because the next lines use the lateinit views that ButterKnife
            // fills.
            ButterKnife.bind(this, it)
            list.adapter = adapter
            list.layoutManager = LinearLayoutManager(context)
            refresher.setColorSchemeResources(R.color.colorPrimary)
            refresher.setOnRefreshListener(this)
        }
    }

    override fun onVisibleLoad() {
        super.onVisibleLoad()
        presenter.onLoadMore()
    }

    /**
     * Shows the spinner only for a first load, so a reload over existing rows doesn't cover them.
     */
    override fun onLoadStart() {
        if (adapter.isEmpty()) {
            refresher.isRefreshing = true
        }
    }

    override fun onRefresh() {
        presenter.onLoadMore()
    }

    /**
     * The spinner stops in both branches; a non-failed result with no rows shows the empty view,
     * while one with existing rows keeps them on screen.
     */
    override fun onError(failed: Boolean, error: Throwable?) {
        refresher.isRefreshing = false
        if (failed) {
            refresher.showErrorView()
        } else {
            if (adapter.isEmpty()) {
                refresher.showEmptyView()
            }
        }
    }

    /**
     * The more flag is not used; each call replaces the whole list rather than appending.
     */
    override fun onDataLoaded(data: List<UserWithContribution>, more: Boolean) {
        data.forEach {
            it.isShowContribution = isLoading()
        }
        adapter.setItems(data)
        adapter.notifyDataSetChanged()
    }

    /**
     * One instance per avatar or row, created with its holder and reused; rebinding only swaps the
     * user, and a click while the user is null does nothing.
     */
    class UserClickListener(private val context: Context): View.OnClickListener {
        private var user: User? = null

        fun setUser(user: User?) {
            this.user = user
        }

        override fun onClick(v: View?) {
            user?.apply {
                UserInfoActivity.start(context, this)
            }
        }
    }

    /**
     * Only the avatars are clickable here, unlike ContributionItemHolder, where the whole row is.
     */
    class TopThreeHolder(root: View) : RecyclerView.ViewHolder(root) {
        private val firstName = root.findViewById(R.id.first_name) as TextView
        private val firstContribution = root.findViewById(R.id.first_contribution) as TextView
        private val firstAvatar = root.findViewById(R.id.first_avatar) as ImageView
        private val firstClickListener = UserClickListener(root.context)

        private val secondName = root.findViewById(R.id.second_name) as TextView
        private val secondContribution = root.findViewById(R.id.second_contribution) as TextView
        private val secondAvatar = root.findViewById(R.id.second_avatar) as ImageView
        private val secondClickListener = UserClickListener(root.context)

        private val thirdName = root.findViewById(R.id.third_name) as TextView
        private val thirdContribution = root.findViewById(R.id.third_contribution) as TextView
        private val thirdAvatar = root.findViewById(R.id.third_avatar) as ImageView
        private val thirdClickListener = UserClickListener(root.context)
        private val imageLoader = AppComponentHolder.appc.getGlideRequests()

        init {
            firstAvatar.setOnClickListener(firstClickListener)
            secondAvatar.setOnClickListener(secondClickListener)
            thirdAvatar.setOnClickListener(thirdClickListener)
        }

        /**
         * Only sizes 1 to 3 bind anything; with 1 or 2 items, the unused slots keep whatever they
         * last showed, and an empty list or one larger than 3 binds no slot.
         */
        fun bindItems(threeBoy: List<UserWithContribution>) {
            when (threeBoy.size) {
                1 -> {
                    bindFirst(threeBoy.first())
                }
                2 -> {
                    bindFirst(threeBoy.first())
                    bindSecond(threeBoy[1])
                }
                3 -> {
                    bindFirst(threeBoy.first())
                    bindSecond(threeBoy[1])
                    bindThird(threeBoy[2])
                }
            }
        }

        /**
         * Each slot sets the name, the score as plain text, a circle-cropped avatar sized to 48
         * dp, and the user its listener opens.
         */
        private fun bindFirst(item: UserWithContribution) {
            firstName.text = item.user?.nickname
            firstContribution.text = item.score.toString()
            imageLoader.load(item.user?.getHeadImageUrl())
                    .circleCrop().override(DensityUtil.dp(48)).into(firstAvatar)
            firstClickListener.setUser(item.user)
        }

        private fun bindSecond(item: UserWithContribution) {
            secondName.text = item.user?.nickname
            secondContribution.text = item.score.toString()
            imageLoader.load(item.user?.getHeadImageUrl())
                    .circleCrop().override(DensityUtil.dp(48)).into(secondAvatar)
            secondClickListener.setUser(item.user)
        }

        private fun bindThird(item: UserWithContribution) {
            thirdName.text = item.user?.nickname
            thirdContribution.text = item.score.toString()
            imageLoader.load(item.user?.getHeadImageUrl())
                    .circleCrop().override(DensityUtil.dp(48)).into(thirdAvatar)
            thirdClickListener.setUser(item.user)
        }
    }
    class ContributionItemHolder(root: View) : RecyclerView.ViewHolder(root) {
        private val name = root.findViewById(R.id.name) as TextView
        private val order = root.findViewById(R.id.order) as TextView
        private val avatar = root.findViewById(R.id.avatar) as ImageView
        private val contribution = root.findViewById(R.id.contribution) as TextView
        private val badges: UserBadgesView = root.findViewById(R.id.user_badges)
        private val clickListener = UserClickListener(root.context)
        private val imageLoader = AppComponentHolder.appc.getGlideRequests()

        init {
            root.setOnClickListener(clickListener)
        }

        /**
         * The rank text comes from position + 1, padded to two digits: the adapter passes 3 for
         * the fourth user, giving "04", and rank 100 prints "100".
         */
        fun bind(item: UserWithContribution, position: Int) {
            name.text = item.user?.nickname
            // The item's isShowContribution flag, set in onDataLoaded, picks which of the two
            // label prefixes goes before the score.
            contribution.text = if (item.isShowContribution) "贡献： ${item.score}" else "魅力值： ${item.score}"
            imageLoader.load(item.user?.getHeadImageUrl())
                    .circleCrop().override(DensityUtil.dp(48)).into(avatar)
            order.text = String.format("%02d", position + 1)
            badges.bindUser(item.user)
            clickListener.setUser(item.user)
        }
    }
    /**
     * top3Items and restItems are recomputed only in setItems, so they must not be read before it
     * runs once; the starting list is empty, so both slices begin empty as well.
     */
    class ContributionAdapter(private var list: List<UserWithContribution> = listOf()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var top3Items = listOf<UserWithContribution>()
        private var restItems = listOf<UserWithContribution>()

        fun isEmpty(): Boolean {
            return list.isEmpty()
        }

        /**
         * For 5 items, top3Items holds indices 0 to 2 and restItems holds 3 and 4; for 2 items,
         * top3Items holds both and restItems is empty.
         */
        private fun splitItems() {
            top3Items = if (list.isEmpty()) {
                listOf()
            } else {
                // subList gives a view of the stored list rather than a separate copy.
                list.subList(0, min(list.size, 3))
            }
            restItems = if (list.size <= 3) {
                listOf()
            } else {
                list.subList(3, list.size)
            }
        }

        fun setItems(data: List<UserWithContribution>) {
            this.list = data
            splitItems()
        }

        // One row holds the top three, every other item gets its own row.
        override fun getItemCount(): Int {
            // Traced: 1 to 3 items give 1 row, and 5 items give 3 rows, namely the header plus
            // rows for indices 3 and 4.
            return if (isEmpty()) 0 else max(list.size - 2, 1)
        }

        /**
         * View type 0 marks the top-three header, and onCreateViewHolder maps it to
         * TopThreeHolder.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val root = LayoutInflater.from(parent.context)
                        .inflate(R.layout.layout_contribution_top, parent, false)
                TopThreeHolder(root)
            } else {
                val root = LayoutInflater.from(parent.context)
                        .inflate(R.layout.layout_contribution_other, parent, false)
                ContributionItemHolder(root)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The type checks guard against a holder of the wrong kind; a mismatch leaves the row
            // unbound.
            if (position == 0 && holder is TopThreeHolder) {
                holder.bindItems(top3Items)
            } else if (holder is ContributionItemHolder) {
                // Row p shows restItems[p - 1], which is list[p + 2]; row 1 is the fourth user.
                val item = restItems[position - 1]
                holder.bind(item, position + 2)
            }
        }
    }
}
