/*
 * Shows the followed users in a vertical RecyclerView that is built in code, and opens a user's
 * info page when a row is tapped. It serves as the view for a UserListContract presenter, which
 * arrives through setPresenter, is started and asked to load in onActivityCreated, and is stopped
 * in onDestroyView. Results come back through onLoadStart, showUsers and onError, which drive the
 * refresh layout through RoomEnterHelper. The adapter is created by the first showUsers call and
 * reused after that.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import butterknife.ButterKnife
import dagger.android.support.AndroidSupportInjection
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.customView
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.topPadding
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import ixbero.vvlive.android.view.UserBadgesView
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class FollowListFragment : LazyFragment(), AttachListener, UserListContract.UserListView {
    lateinit var refresher: SwipeRefreshLoadingStateLayout
    lateinit var list: RecyclerView
    private var adapter: UserAdapter? = null
    private lateinit var presenter: UserListContract.UserListPresenter
    /**
     * No layout resource is used here, because createView builds the view hierarchy in code.
     */
    override fun getLayoutId(): Int {
        return 0
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val ui = AnkoContext.create(context!!, container, false)
        refresher = ui.customView<SwipeRefreshLoadingStateLayout> {
            isEnabled = false
            list = recyclerView {
                id = R.id.list
                topPadding = UiConfig.cacheSize
                bottomPadding = UiConfig.cacheSize
                // With clipToPadding off, rows scroll through the top and bottom padding instead
                // of being cut off at its edge.
                clipToPadding = false
                fitsSystemWindows = true
            }
        }
        return ui.view
    }

    override fun initData() {

    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // presenter is lateinit, so setPresenter must have run before this point, or this access
        // throws UninitializedPropertyAccessException. start comes before load so the presenter is
        // active before it requests data.
        presenter.start()
        presenter.load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.stop()
    }

    override fun onHostDestroy(activity: Activity?) {

    }

    override fun setPresenter(presenter: UserListContract.UserListPresenter) {
        this.presenter = presenter
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    /**
     * FollowListPresenter calls this with true and the error on failure, and with false and null
     * after a successful showUsers. The refresh indicator is therefore finished in both cases, but
     * a tip appears only on failure.
     */
    override fun onError(isRefresh: Boolean, error: Throwable?) {
        if (isRefresh) {
            //tip error
            if (error is ApiException) {
                tip("加载列表异常 ${error.error.errcode}")
            } else {
                tip("加载列表异常")
            }
        }
        RoomEnterHelper.finishRefresh(refresher, isRefresh, adapter)
    }

    override fun showUsers(users: List<User>) {
        val items = users.map {
            UserItem(it, null)
        }.toMutableList()

        // The first result creates the adapter and layout manager, and later results only swap the
        // items. If the fragment has no context yet, the result is dropped and adapter stays null,
        // so the next call tries to create the adapter again.
        val current = adapter
        if (current == null) {
            val context = context ?: return

            val newAdapter = UserAdapter(context, items)
            list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            list.adapter = newAdapter
            adapter = newAdapter
        } else {
            current.setItems(items)
        }
    }

    private inner class UserAdapter(context: Context, data: List<UserItem>)
        : BaseRecyclerAdapter<UserItem, RecyclerView.ViewHolder>(context, data) {

        private val imageLoader = AppComponentHolder.appc.getGlideRequests()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // createItemHolder returns a TextItemHolder for both view types, so this cast holds
            // for every row.
            bindItem(holder as TextItemHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createItemHolder(parent, viewType)
        }

        // view type 1 is a user row, 2 a plain text row
        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)
            return when {
                // A missing item is treated as a user row; bindItem then skips it, because getItem
                // returns null for it.
                item == null -> 1
                item.user != null -> 1
                else -> 2
            }
        }

        fun createItemHolder(parent: ViewGroup, viewType: Int): TextItemHolder {
            return when (viewType) {
                1 -> {
                    val view = inflater.inflate(R.layout.item_relation_user, parent, false)
                    UserViewHolder(view)
                }
                else -> {
                    val view = inflater.inflate(R.layout.inc_item_chat_text, parent, false)
                    TextItemHolder(view)
                }
            }
        }


        fun bindItem(holder: TextItemHolder, position: Int) {
            // Only type 1 rows are bound, and text rows keep their inflated content. The !! relies
            // on getItemViewType returning 1 for a non-null item only when that item has a user.
            val item = getItem(position) ?: return
            when (holder.itemViewType) {
                1 -> {
                    bindUser(holder as UserViewHolder, item.user!!)
                }
            }
        }

        fun bindUser(holder: UserViewHolder, user: User) {
            // The default avatar is shown both while the image loads and when it fails. circleCrop
            // makes the image round, and dontAnimate skips the transition.
            imageLoader.load(user.getHeadImageUrl())
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .circleCrop().dontAnimate().into(holder.avatar)
            holder.name.text = user.nickname
            holder.badgesView.bindUser(user)
        }
    }

    open class TextItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // bindViews is open and called from the base init block, so a subclass override runs
            // before the subclass's own initializers. For that reason UserViewHolder's fields are
            // lateinit with no initializer, since an initializer would overwrite the views found
            // here.
            bindViews(itemView)
        }

        open fun bindViews(itemView: View) {
        }
    }

    /**
     * The holder is an inner class so the click handler can read the fragment's current adapter
     * and context.
     */
    inner class UserViewHolder(itemView: View) : TextItemHolder(itemView), View.OnClickListener {
        lateinit var avatar: ImageView
        lateinit var name: TextView
        lateinit var badgesView: UserBadgesView

        override fun bindViews(itemView: View) {
            avatar = ButterKnife.findById(itemView, R.id.avatar)
            name = ButterKnife.findById(itemView, R.id.name)
            badgesView = itemView.findViewById(R.id.user_badges)
            itemView.setOnClickListener (this)
        }

        override fun onClick(view: View?) {
            val position = adapterPosition
            // NO_POSITION means the holder is not tied to an adapter row, for example while it is
            // being removed, so the click is ignored.
            if (position != RecyclerView.NO_POSITION) {
                val currentAdapter = adapter ?: return
                val item = currentAdapter.getItem(position)
                if (item != null) {
                    val user = item.user
                    if (user != null) {
                        //open user info
                        val context = context
                        if (context != null) {
                            StatTracker.trackOpenUserInfo("friends", user.id)
                            UserInfoActivity.start(context, user)
                        }
                    }
                }
            }
        }
    }

    /**
     * A row model: a non-null user makes it a user row (type 1), and a null user makes it a text
     * row.
     */
    class UserItem(val user: User?, private val tag: String?)
}
