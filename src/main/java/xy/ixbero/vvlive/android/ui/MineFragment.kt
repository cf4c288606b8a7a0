/*
 * Shows the current user's profile page: a toolbar above a RecyclerView whose first row is a user
 * header and whose other rows are menu entries that open other screens. createView builds the
 * layout in code, initData sets up the toolbar, and onActivityReady fills the entry list, attaches
 * MenuAdapter and SpacingDecoration, then loads the user. The header row's extra field holds the
 * User; loadUserInfo replaces it and redraws row 0, once at start and again whenever RxBus posts a
 * SelfUserState. Clicks go through EntryHolder to handleItemClick, which dispatches on each
 * entry's icon resource id.
 */
package xy.ixbero.vvlive.android.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.view.ContextThemeWrapper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import butterknife.ButterKnife
import com.base.ui.util.DensityUtil
import com.trello.rxlifecycle2.LifecycleTransformer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.include
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.verticalLayout
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model.SelfUserState
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.activities.TicketActivity
import xy.ixbero.vvlive.android.ui.im.ChatActivity
import xy.ixbero.vvlive.android.ui.order.OrderListActivity
import xy.ixbero.vvlive.android.ui.user.MyTalentsActivity
import xy.ixbero.vvlive.android.ui.user.VipLevelActivity
import xy.ixbero.vvlive.android.ui.user.WalletActivity
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.user.UserManager
import ixbero.vvlive.android.view.UserBadgesView

class MineFragment : LazyFragment() {
    /**
     * Placeholder put in the header row's extra before the real user arrives, so getItemViewType
     * already reports the header type 2 for position 0.
     */
    private val emptyUser = User()
    lateinit var toolbar: Toolbar
    lateinit var list:RecyclerView
    private lateinit var items:MutableList<MenuEntry>
    private lateinit var adapter: MenuAdapter

    override fun getLayoutId(): Int {
        return 0
    }

    @SuppressLint("RestrictedApi")
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        // The theme wrapper gives the Anko-built views the host activity's theme; the RecyclerView
        // gets height 0 with weight 1 so it fills whatever space the included toolbar leaves.
        return AnkoContext.create(ContextThemeWrapper(context, activity?.theme), container, false).apply {
            verticalLayout {
                toolbar = include<Toolbar>(R.layout.mj_inc_titlebar)
                list = recyclerView {
                    id = R.id.list
                }.lparams(matchParent, 0, 1f)
            }
        }.view
    }

    override fun initData() {
        initToolbar()
    }
    private fun initToolbar() {
        toolbar.run {
            navigationIcon = null
            title = "我"
            // 16dp insets on both sides
            setContentInsetsAbsolute(DensityUtil.dp(16), DensityUtil.dp(16))
        }
    }


    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        setupLayout()
    }

    private fun setupLayout() {
        // Capacity 8 is only an initial size; the list ends with 10 entries when the talent
        // entries are shown and 7 when they are hidden.
        items = ArrayList(8)
        // Entry 0 must stay the header: loadUserInfo writes items[0] and notifies position 0, and
        // handleItemClick treats type 0 as the header. Entries built with topSpacing true are
        // where SpacingDecoration adds a gap above the row.
        items.add(MenuEntry(0, "", 1, true).apply { extra = emptyUser})
        items.add(MenuEntry(R.mipmap.ic_wode_qianbao, "我的钱包", 2, true))


        val sessionManager = (activity as? MainActivity)?.sessionManager
        // The != false test shows the talent entries when the flag is true or null, and also when
        // the host is not a MainActivity so sessionManager is null; only an explicit false hides
        // them.
        if (sessionManager?.isTalentOn != false) {
            items.add(MenuEntry(R.mipmap.ic_wode_fuwu, "我的服务", 3, true))
            items.add(MenuEntry(R.mipmap.ic_wode_dingdan, "订单中心", 3, false))
        }

        items.add(MenuEntry(R.mipmap.ic_wode_huiyuan, "消费等级", 3, false))
        if (sessionManager?.isTalentOn != false) {
            items.add(MenuEntry(R.mipmap.ic_wode_youhui, "我的优惠券", 3, false))
        }

        items.add(MenuEntry(R.mipmap.ic_invite, "邀请好友得奖励", 4, true))
        items.add(MenuEntry(R.mipmap.ic_join_group, "加入应援团", 4, false))

        items.add(MenuEntry(R.mipmap.ic_wode_kefu, "在线客服", 5, true))
        items.add(MenuEntry(R.mipmap.ic_wode_shezhi, "设置", 5, false))

        // With a null context the adapter, the decoration, the event subscription and the first
        // user load are all skipped.
        context?.let {
            adapter = MenuAdapter(it, items)
            list.layoutManager = LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false)
            list.addItemDecoration(SpacingDecoration())
            list.adapter = adapter

            // createConsumer binds the subscription to a lifecycle so it stops with the host; each
            // SelfUserState event reloads the header.
            RxBus.instance.observeOfType(SelfUserState::class.java)
                    .compose(createConsumer<SelfUserState>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onNext = {
                        if (Logger.isLogEnabled()) Logger.getDefault().debug("detect myself info changed.")
                        loadUserInfo()
                    })

            // First load, so the header shows a user before any event is posted.
            loadUserInfo()
        }
    }

    /**
     * Uses the host activity's transformer when the host is a LifecycleActivity, so subscriptions
     * end with the activity; otherwise it falls back to the fragment's own.
     */
    override fun <T : Any?> createConsumer(): LifecycleTransformer<T> {
        return (activity as? LifecycleActivity)?.createConsumer<T>() ?: super.createConsumer<T>()
    }

    private fun loadUserInfo() {
        // A cached user is emitted at once; refreshUser supplies the observable only when no user
        // is cached.
        val userObservable = UserManager.instance.user
                ?.run { Observable.just(this) }
                ?: UserManager.instance.refreshUser()

        // Switches to the main thread before touching items and the adapter; each emitted user
        // replaces the header's extra, emptyUser at first, and only row 0 is redrawn.
        userObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { u ->
                    items[0].extra = u
                    adapter.notifyItemChanged(0)
                })

    }

    /**
     * Header holder: reuses EntryHolder's icon and name fields for the avatar and nickname views
     * and adds the badges view.
     */
    private inner class UserEntryHolder(itemView: View) : EntryHolder(itemView) {
        lateinit var userBadges: UserBadgesView
        override fun bindViews(view: View) {
            icon = ButterKnife.findById(view, R.id.avatar)
            name = ButterKnife.findById(view, R.id.name)
            // bindViews runs from EntryHolder's init, before this class's own initialization;
            // because this lateinit property has no initializer, the value set here is kept.
            userBadges = itemView.findViewById(R.id.user_badges) as UserBadgesView
        }
    }

    private open inner class EntryHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        lateinit var icon: ImageView
        lateinit var name: TextView

        /**
         * Calls the open bindViews so a subclass can look up its own view ids; every holder,
         * header included, sends clicks to onClick.
         */
        init {
            bindViews(itemView)
            itemView.setOnClickListener(this)
        }

        open fun bindViews(view: View) {
            icon = ButterKnife.findById(view, R.id.icon)
            name = ButterKnife.findById(view, R.id.name)
        }

        override fun onClick(view: View?) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION while the row is being removed or is not yet laid
            // out, so such clicks are ignored.
            if (position == RecyclerView.NO_POSITION) return
            val entry = adapter.getItem(position)
            if (entry != null) {
                handleItemClick(entry, position)
            }
        }
    }

    private fun handleItemClick(item: MenuEntry, position: Int) {
        // The header has type 0 and opens the profile of UserManager's cached user, not of the
        // header's extra; with no cached user the click does nothing.
        if (item.type == 0) {
            val user = UserManager.instance.user
            if (user != null) {
                activity?.let { UserInfoActivity.start(it, user) }
            }

        } else {
            // Every other entry's type is its icon resource id, so the icon doubles as the action
            // key; an id with no branch here does nothing.
            when (item.type) {
                R.mipmap.ic_invite -> {
                    context?.let { WebInAppActivity.start(it, "http://promo.example/invite/", "邀请好友", false) }
                }
                R.mipmap.ic_join_group -> {
                    context?.let { WebInAppActivity.start(it, "http://promo.example/invite/join", "", false) }
                }
                R.mipmap.ic_wode_qianbao -> {
                    startActivity(Intent(activity, WalletActivity::class.java))
                }
                R.mipmap.ic_wode_fuwu -> {
                    startActivity(Intent(activity, MyTalentsActivity::class.java))
                }
                R.mipmap.ic_wode_dingdan -> {
                    startActivity(Intent(activity, OrderListActivity::class.java))
                }
                R.mipmap.ic_wode_huiyuan -> {
                    startActivity(Intent(activity, VipLevelActivity::class.java))
                }

                R.mipmap.ic_wode_kefu -> {
                    // No arguments go into the intent; the value is stored in ObjectCache under
                    // imcId before ChatActivity is started.
                    ObjectCache.getInstance().put("imcId", "10004")
                    startActivity(Intent(activity, ChatActivity::class.java))
                }
                R.mipmap.ic_wode_shezhi -> {
                    startActivity(Intent(activity, SettingActivity::class.java))
                }

                R.mipmap.ic_wode_youhui -> {
                   startActivity(Intent(activity, TicketActivity::class.java))
                }
            }
        }
    }

    /**
     * Adds space above entries whose topSpacing is true and below the last entry, which splits the
     * menu into visual sections.
     */
    private class SpacingDecoration : RecyclerView.ItemDecoration() {
        private val space: Int = UiConfig.pageSize

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            super.getItemOffsets(outRect, view, parent, state)
            val adapter = parent.adapter
            // Offsets need MenuAdapter's getItem to read the entry, so any other adapter gets
            // none.
            if (adapter !is MenuAdapter) return
            val pos = parent.getChildAdapterPosition(view)
            if (pos == RecyclerView.NO_POSITION) return
            val item = adapter.getItem(pos)
            if (item != null) {
                if (item.hasTopSpacing()) outRect.top = space
                // With 10 entries, the entry at position 9 also gets space below it.
                if (pos == adapter.itemCount - 1) outRect.bottom = space
            }
        }

    }

    /**
     * Maps entries to two row kinds, menu row 1 and user header 2, chosen by whether the entry's
     * extra is set.
     */
    private inner class MenuAdapter(context: Context, data: List<MenuEntry>) : BaseRecyclerAdapter<MenuEntry, RecyclerView.ViewHolder>(context, data) {
        private val imageLoader: ImageLoader = AppComponentHolder.appc.getGlideRequests()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because createHolder returns only EntryHolder or its subclass.
            bindHolder(holder as EntryHolder, position)
        }

        // 1 = menu entry, 2 = user header
        override fun getItemViewType(position: Int): Int {
            // A position with no item falls back to the menu row type.
            return getItem(position)?.let { if (it.extra == null) 1 else 2 } ?: 1
        }

        fun createHolder(parent: ViewGroup, viewType: Int): EntryHolder {
            val inflater = inflater

            return if (viewType == 1) {
                val view = inflater.inflate(R.layout.item_my_enter, parent, false)
                EntryHolder(view)
            } else {
                val view = inflater.inflate(R.layout.item_my_user, parent, false)
                UserEntryHolder(view)
            }
        }

        /**
         * A header whose extra is not a User is left unbound.
         */
        fun bindHolder(holder: EntryHolder, position: Int) {
            val item = getItem(position)
            if (item != null) {
                // Menu rows use item.type directly as the icon drawable resource.
                if (holder.itemViewType == 1) {
                    holder.icon.setImageResource(item.type)
                    holder.name.text = item.name
                } else {
                    (item.extra as? User)?.let {
                        bindUserHolder(holder as UserEntryHolder, position, it)
                    }
                }
            }
        }

        fun bindUserHolder(holder: UserEntryHolder, position: Int, user: User) {
            // The avatar is requested at 48dp square and circle-cropped; the default avatar shows
            // while it loads and when loading fails.
            imageLoader.load(user.getHeadImageUrl())
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .override(DensityUtil.dp(48), DensityUtil.dp(48))
                    .circleCrop()
                    .into(holder.icon)
            holder.name.text = user.nickname
            holder.userBadges.bindUser(user)
        }
    }

    /**
     * type is an icon resource id for menu rows or 0 for the header; a non-null extra turns the
     * entry into the header row and carries its User.
     */
    private class MenuEntry(val type: Int, val name: String, private val group: Int, private val topSpacing: Boolean) {
        var extra: Any? = null

        fun hasTopSpacing(): Boolean {
            return this.topSpacing
        }
    }
}
