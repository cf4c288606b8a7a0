/*
 * Lets the user search for users and make one of them an admin of the current chat room. Typing in
 * the search field, or pressing the keyboard's search action, asks the injected search presenter
 * to search. The presenter reports back through onLoadStart, onError and showUsers, and showUsers
 * fills a list that asks for more results when scrolled to its end. Each row shows the user with a
 * button that grants admin rights through the chat presenter, which is taken from the host
 * activity. The search presenter is set only by injection in onActivityReady, and it is started in
 * onActivityCreated and stopped in onDestroyView.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import org.jetbrains.anko.textResource

import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.hideSoftInput
import xy.ixbero.android.base.app.showSoftInput
import xy.ixbero.android.supplier.Supplier
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.component.SearchAdminComponent
import xy.ixbero.vvlive.android.di.provider.ViewModule
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.LoadMoreScrollListener
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.SearchContract
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.user.UserManager
import ixbero.vvlive.android.view.UserBadgesView
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class AdminAddFragment : LazyFragment(), SearchContract.SearchView {

    private lateinit var presenter: SearchContract.SearchPresenter

    private lateinit var chatPresenter: ChatRoomContract.ChatPresenter

    /**
     * Stays null until showUsers first runs with an attached context; the clear button, row clicks
     * and the load-more listener all tolerate a null adapter.
     */
    private var adapter: UserAdapter? = null

    @BindView(R.id.refresh) lateinit var refresher: SwipeRefreshLoadingStateLayout
    @BindView(R.id.search_input) lateinit var searchInput: EditText
    @BindView(R.id.clear) lateinit var clearKey: View
    @BindView(R.id.list) lateinit var resultList: RecyclerView

    override fun getLayoutId() = R.layout.layout_room_admin_add

    override fun initData() {
        rootView?.let { rootView ->
            ButterKnife.bind(this, rootView)
            refresher.setColorSchemeColors(ContextCompat.getColor(rootView.context, R.color.colorPrimary))

            // textChanges also emits the field's current text when subscribed. Debounce passes a
            // value only after 1000 ms with no newer change, so typing "abc" quickly yields a
            // single search for "abc". Debounce delivers on a background scheduler, hence the
            // switch back to the main thread.
            RxTextView.textChanges(searchInput)
                    .compose(bindToLifecycle<CharSequence>())
                    .debounce(1000, TimeUnit.MILLISECONDS)
                    .map { it.toString() }
                    .observeOn(AndroidSchedulers.mainThread()).subscribeBy { text -> presenter.search(text) }

            // Returning true consumes the search action. Any other action returns false and keeps
            // its default handling.
            searchInput.setOnEditorActionListener { et, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    presenter.search(et.text.toString())
                    et.hideSoftInput()
                    true
                } else {
                    false
                }
            }

            // setText("") is itself a text change, so one second later the debounced stream also
            // searches for the empty text. The adapter is cleared at once so old rows do not
            // linger meanwhile.
            clearKey.setOnClickListener {
                searchInput.setText("")
                adapter?.clear()
            }
        }
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        SearchAdminComponent.builder()
            .viewModule(ViewModule(this))
            .appComponent(AppComponentHolder.appc)
            .build()
            .inject(this)

        // The host activity must implement Supplier<ChatRoomComponent>, or this cast
        // throws. The generic type is not checked at runtime, so a provider of another component
        // fails later, when .presenter is read.
        chatPresenter = (activity as Supplier<ChatRoomComponent>).get().presenter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter.start()
    }

    override fun onResume() {
        super.onResume()
        // Posting defers the focus and keyboard request until the current message is done, when
        // the field is attached and can take focus.
        searchInput.post(object : Runnable {
            override fun run() {
                searchInput.requestFocus()
                searchInput.showSoftInput()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.stop()
        searchInput.hideSoftInput()
    }

    /**
     * Method injection: Dagger calls this during inject(this) in onActivityReady.
     */
    @Inject
    override fun setPresenter(presenter: SearchContract.SearchPresenter) {
        this.presenter = presenter
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    /**
     * The throwable is ignored; only the initial flag and the current adapter, possibly null, are
     * passed on.
     */
    override fun onError(initial: Boolean, t: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, initial, adapter)
    }

    /**
     * The first call builds the adapter from data whatever `clear` says. Later calls append when
     * clear is false and replace every row when it is true. If the fragment has no context yet,
     * the results are dropped and the adapter stays null, so the next call tries to build it
     * again.
     */
    override fun showUsers(data: List<SearchContract.UserItem>, clear: Boolean) {
        if (adapter == null) {
            val context = context ?: return
            val adapter = UserAdapter(context, data)
            resultList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            resultList.adapter = adapter
            // Added only when the adapter is created, so one load-more listener is ever attached.
            resultList.addOnScrollListener(LoadMoreListener())
            this.adapter = adapter
        } else if (!clear) {
            adapter!!.addItems(data)
        } else {
            adapter!!.setItems(data)
        }
    }

    private inner class LoadMoreListener : LoadMoreScrollListener() {
        override fun onLoadMore(recyclerView: RecyclerView) {
            // Skips while a search is running so scrolling does not start overlapping requests. It
            // repeats the presenter's current keyword rather than the text in the field.
            if (!presenter.isSearching()) {
                presenter.search(presenter.keyword)
            }
        }
    }

    private inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal lateinit var avatar: ImageView
        internal lateinit var name: TextView
        internal lateinit var userId: TextView
        internal lateinit var action: Button
        internal lateinit var badgesView: UserBadgesView

        init {
            bindViews(itemView)
        }

        fun bindViews(itemView: View) {
            avatar = ButterKnife.findById(itemView, R.id.avatar)
            name = ButterKnife.findById(itemView, R.id.name)
            userId = itemView.findViewById(R.id.user_id)
            action = itemView.findViewById(R.id.action)
            badgesView = itemView.findViewById(R.id.user_badges)
            avatar.setOnClickListener(this)
            action.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // A row that is being removed or rebound has no position; such clicks are ignored.
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            val adapter = adapter ?: return
            val item = adapter.getItem(position) ?: return
            if (v == avatar) {
                val user = item.user
                val activity = activity ?: return
                UserInfoActivity.start(activity, user)
            } else if (v == action) {
                // The admin list is requested right after the grant call. This happens only when
                // the host is an AdminActivity; any other host gets no navigation.
                chatPresenter.grantAdmin(item.user.id, 1)
                (activity as? AdminActivity)?.showAdminList()
            }
        }
    }

    private inner class UserAdapter
    constructor(context: Context, data: List<SearchContract.UserItem>) : BaseRecyclerAdapter<SearchContract.UserItem, RecyclerView.ViewHolder>(context, data) {

        // One Glide request manager is taken from the app component per adapter and reused for
        // every row.
        private val imageLoader = AppComponentHolder.appc
                .getGlideRequests()

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
            return createHolder(viewGroup, i)
        }

        override fun onBindViewHolder(w: RecyclerView.ViewHolder, i: Int) {
            // The cast holds because createHolder only ever returns UserViewHolder.
            bindHolder(w as UserViewHolder, i)
        }

        // every row uses the same view type
        override fun getItemViewType(position: Int): Int {
            return if (getItem(position) != null) {
                1
            } else {
                1
            }
        }

        fun createHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val view = inflater.inflate(R.layout.item_room_admin_add, parent, false)
            return UserViewHolder(view)
        }

        fun bindHolder(holder: UserViewHolder, position: Int) {
            val item = getItem(position)
            // Binding needs the view type to be 1. getItemViewType returns 1 in both branches, so
            // only a null item skips binding.
            if (item != null && holder.itemViewType == 1) {
                // Throws if the item has no user.
                bindItem(holder, item, item.user!!)
            }
        }

        fun bindItem(holder: UserViewHolder, item: SearchContract.UserItem, user: User) {
            // The default avatar shows while loading and on failure; the image is cropped to a
            // circle and cross-fades in.
            imageLoader
                    .load(user.getHeadImageUrl())
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.avatar)

            holder.name.text = user.nickname
            // The visible displayId is shown, while grantAdmin and isAdmin use user.id.
            holder.userId.text = "ID: " + item.user.displayId
            holder.badgesView.bindUser(user)

            // The button is disabled for users who are already admins and for the current user.
            // The current-user check decides the label, so a current user who is also an admin
            // gets the owner label.
            val isCurrentUser = UserManager.instance.isCurrentUser(item.user)
            if (chatPresenter.isAdmin(user.id) || isCurrentUser) {
                holder.action.isEnabled = false
                if (isCurrentUser) {
                    holder.action.text = "房主"
                } else {
                    holder.action.text = "已是管理员"
                }
            } else {
                // Views are recycled, so the enabled state and text are reset here. Otherwise a
                // row reused from a disabled one would stay disabled.
                holder.action.isEnabled = true
                holder.action.textResource = R.string.btn_set_admin
            }
        }
    }

}
