/*
 * Shows one list that mixes banner, chat room, talent and label rows. HomeAdapter picks each row's
 * layout from its ListItem's ContentType, and ItemHolder routes binding and taps back through the
 * adapter by that same type. The presenter drives the page through the HomeView callbacks, filling
 * rows through showItems and showTalents and reporting loading through onLoadStart and onError.
 * The calls come in order: initData binds the views, onActivityReady injects and creates the
 * adapter, and onLazyLoad starts the first refresh. Taps hand the chosen talent or room over
 * through ObjectCache before the next screen starts.
 */
package xy.ixbero.vvlive.android.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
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
import dagger.android.support.AndroidSupportInjection
import ixbero.vvlive.android.view.AutoScrollGallery
import ixbero.vvlive.android.view.UserBadgesView
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Banner
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.HomeContract.ContentType
import xy.ixbero.vvlive.android.ui.HomeContract.ListItem
import xy.ixbero.vvlive.android.ui.talent.TalentActivity
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

/**
 * The home tab's "推荐" page: banners, recommended chat rooms and talents (HomePresenter, injected
 * under MainActivity). Pull to refresh reloads it all and tells MainFragment (RefreshEvent) to
 * reload its categories if it has none; the end of the list asks for the next talent page.
 */
class RecommendListFragment : LazyFragment(), HomeContract.HomeView, SwipeRefreshLayout.OnRefreshListener {

    /** Posted on every pull to refresh. */
    class RefreshEvent

    /**
     * Assigned only through setPresenter; the scroll, refresh and lazy-load paths read it, and
     * reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: HomeContract.Presenter

    @BindView(R.id.refresh)
    lateinit var refresher: SwipeRefreshLoadingStateLayout
    @BindView(R.id.list)
    lateinit var list: RecyclerView

    /**
     * Null until onActivityReady has a context; showItems, showTalents and the holders return
     * early while it is null.
     */
    private var adapter: HomeAdapter? = null

    override fun getLayoutId(): Int = R.layout.layout_talent_list

    override fun setPresenter(presenter: HomeContract.Presenter) {
        this.presenter = presenter
    }

    /**
     * Nothing is bound when rootView is null, which leaves refresher and list uninitialized.
     */
    override fun initData() {
        rootView?.let {
            ButterKnife.bind(this, it)
            refresher.setColorSchemeResources(R.color.colorPrimary)
            refresher.setOnRefreshListener(this)
        }
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        AndroidSupportInjection.inject(this)
        // Without a context the method returns before the list gets its layout manager and
        // adapter, so adapter stays null.
        val ctx = context ?: return
        val newAdapter = HomeAdapter(ctx)
        list.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        list.adapter = newAdapter
        list.addOnScrollListener(object : LoadMoreScrollListener() {
            override fun onLoadMore(recyclerView: RecyclerView) {
                // The isLoading check keeps a second talent page from being requested while one is
                // still loading.
                if (!presenter.isLoading()) {
                    presenter.loadTalents(false)
                }
            }
        })
        adapter = newAdapter
    }

    /**
     * The first load is the same full refresh that pull to refresh runs, minus the RefreshEvent.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        presenter.refresh()
    }

    override fun onRefresh() {
        RxBus.instance.post(RefreshEvent())
        presenter.refresh()
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    /**
     * A failure only ends the refresh state; local is passed on to RoomEnterHelper unchanged.
     */
    override fun onError(local: Boolean, error: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, local, adapter)
    }

    override fun showItems(items: List<ListItem>) {
        adapter?.setItems(items)
    }

    /**
     * A refresh replaces the talent rows; a next page is appended after them.
     */
    override fun showTalents(talents: List<ServiceItem>, refresh: Boolean) {
        val a = adapter ?: return
        // Example: rows [banner, room, talent A, talent B] refreshed with [C] become [banner,
        // room, C]; the other rows keep their order and the new talents always go last.
        if (refresh) {
            // With no item list yet, the refreshed list is just the new talents.
            val kept = a.items?.filter { it.type != ContentType.SERVER } ?: emptyList()
            a.setItems(kept + talents.map { ListItem(it) })
        } else {
            a.addItems(talents.map { ListItem(it) })
        }
    }

    private fun openTalent(talent: ServiceItem) {
        // The talent goes into ObjectCache under "talent" before the start, so it is there when
        // TalentActivity is created; the intent carries no extra.
        ObjectCache.getInstance().put("talent", talent)
        startActivity(Intent(activity, TalentActivity::class.java))
    }

    /**
     * A room opens in the chat room tab, which picks it up from ObjectCache "pendRoom".
     */
    private fun openRoom(item: ListItem) {
        val room = item.room ?: return
        ObjectCache.getInstance().put("pendRoom", room)
        val intent = Intent(activity, MainActivity::class.java)
        intent.putExtra("tabIndex", RoomEnterHelper.tabIndexLive)
        // With CLEAR_TOP|SINGLE_TOP, the running MainActivity is reused and the activities above
        // it are closed; its onNewIntent calls showTab, which selects the tab at
        // RoomEnterHelper.tabIndexLive.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    private inner class HomeAdapter(context: Context) : BaseRecyclerAdapter<ListItem, RecyclerView.ViewHolder>(context, ArrayList()) {
        private val imageLoader = AppComponentHolder.appc.getGlideRequests()

        /**
         * The view type is the item's ContentType value; a missing item or type gives 0, which
         * goes to whichever branch of onCreateViewHolder matches 0, or else to the label layout.
         */
        override fun getItemViewType(position: Int): Int = getItem(position)?.type?.value ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            // Banner rows are a RecyclerView two fifths of the device width tall, so a 1080 px
            // wide device gives 432 px.
            ContentType.BANNER.value -> BannerHolder(RecyclerView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiConfig.deviceWidth * 2 / 5)
            })
            ContentType.CHAT_ROOM.value -> ItemHolder(inflater.inflate(R.layout.item_c_room, parent, false))
            ContentType.SERVER.value -> ItemHolder(inflater.inflate(R.layout.item_talent_list_big, parent, false).apply {
                // Talent cards are inset by cacheSize on each side: on a 1080 px device with
                // cacheSize 30, the card is 1020 px wide with a 30 px left margin, leaving 30 px
                // on the right.
                layoutParams = RecyclerView.LayoutParams(UiConfig.deviceWidth - UiConfig.cacheSize * 2, DensityUtil.dp(232)).apply {
                    leftMargin = UiConfig.cacheSize
                    bottomMargin = UiConfig.cacheSize
                }
            })
            else -> ItemHolder(inflater.inflate(R.layout.item_home_label, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position) ?: return
            when (holder) {
                is BannerHolder -> holder.bind(item.banners ?: emptyList())
                is ItemHolder -> holder.bind(item)
            }
        }

        fun bindTalent(holder: ItemHolder, talent: ServiceItem) {
            imageLoader.load(talent.coverUrl)
                    .placeholder(R.drawable.ic_default_pic_round)
                    .centerCrop()
                    .into(holder.find<ImageView>(R.id.pic))
            holder.find<TextView>(R.id.name).text = talent.user.nickname
            holder.find<TextView>(R.id.count).text = "${UiConfig.orderText} ${talent.serverCount}"
            holder.find<TextView>(R.id.price).text = talent.priceWithUnit
            holder.find<TextView>(R.id.level).text = talent.level
            holder.find<UserBadgesView>(R.id.user_badges).bindUser(talent.user)
            // The voice play button is always hidden in this list.
            holder.find<View>(R.id.voice_play).visibility = View.GONE
        }

        fun bindRoom(holder: ItemHolder, item: ListItem) {
            val room = item.room ?: return
            holder.find<TextView>(R.id.name).text = room.getDisplayName()
            holder.find<TextView>(R.id.tip).text = room.notice
            holder.find<TextView>(R.id.online).text = "${room.userCount}人"
            // Tag and boss are always hidden, and the lock shows only for a locked room.
            holder.find<View>(R.id.tag).visibility = View.GONE
            holder.find<View>(R.id.boss).visibility = View.GONE
            holder.find<View>(R.id.locker).visibility = if (room.isLocked()) View.VISIBLE else View.GONE
            imageLoader.load(room.host?.getHeadImageUrl())
                    .placeholder(R.drawable.ic_default_pic)
                    .centerCrop()
                    .into(holder.find<ImageView>(R.id.icon))
        }

        fun bindLabel(holder: ItemHolder, item: ListItem) {
            val label = item.label ?: return
            // The label's icon is set as the view's background, not as an image source.
            holder.find<View>(R.id.icon).background = label.icon
            holder.find<TextView>(R.id.title).text = label.title
            holder.find<TextView>(R.id.desc).text = label.desc
        }
    }

    private inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            // The click listener is set once per holder, not on each bind.
            itemView.setOnClickListener(this)
        }

        fun <V : View> find(id: Int): V = itemView.findViewById(id)

        fun bind(item: ListItem) {
            val a = adapter ?: return
            when (item.type) {
                // A talent row whose talent is null binds nothing, and every type other than
                // talent or chat room is bound as a label.
                ContentType.SERVER -> item.talent?.let { a.bindTalent(this, it) }
                ContentType.CHAT_ROOM -> a.bindRoom(this, item)
                else -> a.bindLabel(this, item)
            }
        }

        override fun onClick(v: View?) {
            // The item is looked up from adapterPosition at tap time, so a recycled holder opens
            // the row it currently shows.
            val item = adapter?.getItem(adapterPosition) ?: return
            when (item.type) {
                ContentType.SERVER -> item.talent?.let { openTalent(it) }
                ContentType.CHAT_ROOM -> openRoom(item)
                else -> Unit
            }
        }
    }

    /**
     * The banners scroll by themselves (AutoScrollGallery); a tap runs the banner's action.
     */
    private inner class BannerHolder(pager: RecyclerView) : RecyclerView.ViewHolder(pager), AutoScrollGallery.GalleryCallback {
        /**
         * This holder is the gallery's callback, which is where createViewHolder, bindViewHolder
         * and onPageSelected below come from.
         */
        private val gallery = AutoScrollGallery<Banner>(pager).also { it.callback = this }

        fun bind(banners: List<Banner>) {
            // The previous adapter is cleared before a new one is built from the given banners.
            gallery.setAdapter(null)
            gallery.initAdapter(itemView.context, banners)
        }

        override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val image = ImageView(parent.context)
            // Before the parent is laid out its width is 0, so the page falls back to the device
            // width.
            image.layoutParams = RecyclerView.LayoutParams(parent.width.takeIf { it > 0 } ?: UiConfig.deviceWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            return object : RecyclerView.ViewHolder(image) {}
        }

        override fun bindViewHolder(holder: RecyclerView.ViewHolder, position: Int, item: Any) {
            val banner = item as Banner
            val image = holder.itemView as ImageView
            AppComponentHolder.appc.getGlideRequests().load(banner.imageUrl)
                    .placeholder(R.drawable.ic_default_pic)
                    .centerCrop()
                    .into(image)
            // The listener is replaced on each bind, so a tap acts on the banner now shown; a
            // banner without an action does nothing, and the handler gets the tapped view's
            // context.
            image.setOnClickListener {
                banner.action?.let { action -> AppComponentHolder.appc.getPushAction().tryHandle(it.context, action) }
            }
        }

        override fun onPageSelected(position: Int) {}
    }
}
