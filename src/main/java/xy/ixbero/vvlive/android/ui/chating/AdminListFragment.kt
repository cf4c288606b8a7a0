/*
 * Shows a room's administrators in a swipe-refreshable list, lets the user open the add-admin
 * screen and revoke an admin after a confirmation dialog. Dependencies come from a
 * ChatRoomComponent supplied by the host activity. The injected presenter loads the data and
 * reports back through onLoadStart, onError and showAdmins. Each RoomJoinHolder event on RxBus
 * triggers a reload, unless the loadNeeded flag says the change was just applied locally. The
 * adapter is built on the first result and reused for every later one.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.supplier.Supplier
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.enums.TimeSlot
import xy.ixbero.vvlive.android.model.RoomJoinHolder
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.user.UserCache
import app.loadingstate.LoadingStateView

class AdminListFragment : LazyFragment(), SwipeRefreshLayout.OnRefreshListener,
        LoadingStateView.ReloadingListener, AdminContract.AdminView {

    /**
     * Filled by injection in onActivityReady and also replaceable through setPresenter; as a
     * lateinit, any use before either throws.
     */
    @Inject private lateinit var presenter: AdminContract.AdminPresenter
    @Inject lateinit var chatPresenter: ChatRoomContract.ChatPresenter

    private var adapter: AdminAdapter? = null

    @BindView(R.id.list) lateinit var list: RecyclerView
    @BindView(R.id.refresh) lateinit var refresher: SwipeRefreshLoadingStateLayout

    /**
     * 当改变了房间管理员时(也就添加或者去掉时)，是否需要加载服务端的信息。
     * 初始值true，此时已加载过信息(在{@link #onActivityCreated})
     */
    private var loadNeeded = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the add item never appears.
        setHasOptionsMenu(true)
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_room_admin_list
    }

    /**
     * Views are bound only when rootView exists; otherwise the lateinit list and refresher stay
     * unset and later access throws.
     */
    override fun initData() {
        rootView?.let { rootView ->
            ButterKnife.bind(this, rootView)
            refresher.setColorSchemeColors(ContextCompat.getColor(rootView.context, R.color.colorPrimary))
            refresher.setOnRefreshListener(this)
            // The loading-state layout routes its retry buttons to onErrorRetry and onEmptyRetry.
            refresher.onReloadingListener = this
        }
    }

    override fun setPresenter(presenter: AdminContract.AdminPresenter) {
        this.presenter = presenter
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    /**
     * Also called locally after a removal, with success false and no error, to hand the adapter
     * back to finishRefresh.
     */
    override fun onError(success: Boolean, error: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, success, adapter)
    }

    override fun onErrorRetry() {
        onRefresh()
    }

    /**
     * An empty list's retry opens the add screen instead of reloading, since reloading would
     * likely return nothing again.
     */
    override fun onEmptyRetry() {
        openAddAdmin()
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        // The host activity must implement Supplier<ChatRoomComponent>, otherwise this
        // cast throws.
        AdminListComponentImpl.builder()
                .adminModule(AdminModule(this))
                .chatRoomComponent((activity as Supplier<ChatRoomComponent>).get())
                .build()
                .inject(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter.start()
        setTitle("设置管理员")
        RxBus.instance.observeOfType(RoomJoinHolder::class.java)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    // A local removal sets loadNeeded false, so exactly one following event skips
                    // the reload and the flag goes back to true. Example: remove an admin (false),
                    // event arrives (no load, flag true), next event reloads.
                    if (loadNeeded) presenter.loadAdmins()
                    else loadNeeded = true
                    // Recomputes the add item's visibility from the new admin count.
                    activity?.invalidateOptionsMenu()
                }
    }

    /**
     * A room with null admins counts as 0.
     */
    fun adminCount(): Int = chatPresenter.getRoom().admins?.size ?: 0

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Inflates the menu only once; later invalidations reuse the existing add item.
        if (menu?.findItem(R.id.add) == null && inflater != null) inflater.inflate(R.menu.menu_add_admin, menu)
        // The add item is shown only below three admins: with 2 it is visible, with 3 it is
        // hidden.
        menu?.findItem(R.id.add)?.isVisible = adminCount() < 3
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) return false
        when (item.itemId) {
            R.id.add -> openAddAdmin()
            else -> {}
        }
        // Selecting add still falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing when the host is not an AdminActivity.
     */
    private fun openAddAdmin() {
        (activity as? AdminActivity)?.showAddAdmin()
    }

    override fun showAdmins(data: List<TimeSlot>) {
        adapter.let {
            if (it == null) {
                // If the fragment is detached, no adapter is created and the next call tries
                // again.
                val context = context ?: return
                val adapter = AdminAdapter(context, data)
                val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                list.layoutManager = layoutManager
                list.adapter = adapter
                (list.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
                this.adapter = adapter
            } else it.setItems(data)
        }
        // The list size may have changed, so the add item's visibility is refreshed.
        activity?.invalidateOptionsMenu()
    }

    override fun onRefresh() {
        // Ignores a swipe while a load is running, so requests never overlap.
        if (!presenter.isLoading()) presenter.loadAdmins()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the presenter together with the view it reports to.
        presenter.stop()
    }

    inner class AdminAdapter(context: Context, data: List<TimeSlot>) : BaseRecyclerAdapter<TimeSlot, RecyclerView.ViewHolder>(context, data) {
        private val imageLoader = AppComponentHolder.appc.getGlideRequests()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because createItemView only ever builds AdminViewHolder.
            bindItem(holder as AdminViewHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createItemView(parent, viewType)
        }

        fun createItemView(parent: ViewGroup, viewType: Int): AdminViewHolder {
            return AdminViewHolder(inflater.inflate(R.layout.item_room_admin, parent, false))
        }

        fun bindItem(holder: AdminViewHolder, position: Int) {
            val item = getItem(position)
            if (item != null) {
                val user = item.owner
                // With no owner yet, the row shows a default avatar and the raw id while the user
                // is fetched; the result is stored on the item and the row rebinds through the
                // owner branch.
                if (user == null) {
                    UserCache.loadUser(item.id)
                            .compose(this@AdminListFragment.bindToLifecycle())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy {
                                item.owner = it
                                notifyItemChanged(position)
                            }
                    holder.avatar.setImageResource(R.drawable.ic_default_avatar)
                    holder.name.text = item.id
                    // A null untilDt is shown as permanent; otherwise the until text is appended.
                    if (item.untilDt == null) holder.remainTime.text = "管理时限: 永久"
                    else holder.remainTime.text = "管理时限: " + item.until
                } else {
                    // The default avatar serves both while loading and on failure; dontAnimate
                    // avoids a crossfade on rebinding.
                    imageLoader.load(user.getHeadImageUrl())
                            .placeholder(R.drawable.ic_default_avatar)
                            .error(R.drawable.ic_default_avatar)
                            .centerCrop()
                            .dontAnimate()
                            .into(holder.avatar)
                    holder.name.text = user.nickname
                    if (item.untilDt == null) holder.remainTime.text = "管理时限: 永久"
                    else holder.remainTime.text = "管理时限: " + item.until
                }
            }
        }
    }

    inner class AdminViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        val remainTime: TextView = itemView.findViewById(R.id.remain_time)
        private val remove: Button = itemView.findViewById(R.id.remove)

        init {
            remove.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // NO_POSITION means the holder is no longer bound to an item, e.g. during removal, so
            // the click is ignored.
            adapterPosition.let { position ->
                if (position != RecyclerView.NO_POSITION) {
                    adapter?.getItem(position)?.let { timeSlot ->
                        CustomDialog.Builder(context)
                                .also {
                                    it.setTitle(R.string.dialog_title_tip)
                                    // Falls back to the id when the owner has not been loaded yet.
                                    it.setMessage("确定移除 ${timeSlot.owner?.nickname
                                            ?: timeSlot.id} 的管理员权限吗？")
                                    it.setNegativeButton(R.string.dialog_btn_cancel, null)
                                    it.setPositiveButton(R.string.dialog_btn_confirmed,
                                            DialogInterface.OnClickListener { dialog, which ->
                                                // 发送广播取消管理
                                                chatPresenter.grantAdmin(timeSlot.id, 0)
                                                // 本地删除管理员
                                                adapter?.removeItem(position)
                                                // Ends any refresh indicator, since the list was
                                                // changed without a server load.
                                                onError(false, null)
                                                // The item is already gone locally, so the next
                                                // RoomJoinHolder event skips reloading from the
                                                // server.
                                                loadNeeded = false
                                            })
                                    it.show()
                                }
                    }
                }
            }
        }
    }
}
