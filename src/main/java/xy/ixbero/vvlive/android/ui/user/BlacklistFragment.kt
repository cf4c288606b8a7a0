/*
 * Shows the list returned by the API's getBlacklist call in a RecyclerView and lets each row be
 * opened or removed. createView builds the layout in code and fills the refresher and list fields.
 * onActivityCreated then runs loadBlacklist, which turns the result into User objects and passes
 * them to setUsers on the main thread. setUsers creates the adapter once and afterwards only
 * replaces its items, while onLoadStart and onError drive the loading state through
 * RoomEnterHelper. Long-pressing a row asks for confirmation, unblocks the user through a lazily
 * built BlacklistDialogView and then drops the row locally.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.ImageView
import android.widget.TextView
import butterknife.ButterKnife
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.customView
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.topPadding
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import ixbero.vvlive.android.view.UserBadgesView
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

/**
 * 黑名单列表
 */
class BlacklistFragment : LazyFragment(), ErrorHandler, AttachListener {

    override fun getLayoutId(): Int = 0

    /**
     * Built on first access, which is the first confirmed unblock, so the fragment must still have
     * a context at that point or context!! throws.
     */
    private val simpleRelationView: BlacklistDialogView by lazy {
        BlacklistDialogView(context!!).also {
            BlackListPresenterImpl(it)
        }
    }

    override fun onHostDestroy(activity: Activity?) {
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return AnkoContext.create(context!!, container, false).apply {
            (this as ViewManager).customView<SwipeRefreshLoadingStateLayout> {
                isEnabled = false

                // The refresher and list fields are assigned while the layout is built, so they
                // must not be read before createView has run.
                list = recyclerView {
                    id = R.id.list

                    val dp = UiConfig.cacheSize
                    topPadding = dp
                    bottomPadding = dp

                    // With clipToPadding off, rows scroll through the top and bottom padding
                    // instead of being cut off at it.
                    clipToPadding = false
                    fitsSystemWindows = true
                }

                refresher = this
            }
        }.view
    }

    override fun initData() {
    }

    // view
    lateinit var refresher: SwipeRefreshLoadingStateLayout

    lateinit var list: RecyclerView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setTitle("黑名单")

        // Loads once per activity creation and is the only place that fetches the list.
        loadBlacklist()
    }

    private fun loadBlacklist() {
        AppComponentHolder.appc.getApi()
                .getBlacklist()
                .compose(bindToLifecycle())
                .map { list -> list.map { it.toUser() }.toMutableList() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        {
                            // Starts the loading indicator before the request result arrives.
                            onLoadStart()
                        },
                        { throwable ->
                            var e = throwable
                            // Plain exceptions are wrapped in ApiException only when
                            // ApiError.fromException recognises them, so onError can show an error
                            // code. Other throwables and unrecognised exceptions are passed
                            // through unchanged.
                            if (throwable !is ApiException && throwable is Exception) {
                                val error = ApiError.fromException(throwable)
                                if (error != null) {
                                    e = ApiException(error, throwable)
                                }
                            }

                            onError(true, e)
                        },
                        onNext = { users ->
                            setUsers(users)
                            onError(false, null)
                        }
                )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    /**
     * needShow false is the success path: it shows no tip and only ends the refresh, and it is
     * also called after the last row is removed.
     */
    override fun onError(needShow: Boolean, e: Throwable?) {
        if (needShow) {
            if (e is ApiException) {
                tip("加载列表异常 ${e.error.errcode}")
            } else {
                tip("加载列表异常")
            }
        }
        RoomEnterHelper.finishRefresh(refresher, needShow, adapter)
    }

    /**
     * Stays null until the first successful load and is also read by the view holders for clicks.
     */
    private var adapter: BlacklistAdapter? = null

    fun setUsers(users: List<User>) {
        val items = users.map { BlacklistItem(it, null) }.toMutableList()
        val adapter = adapter

        // On the first load the adapter and layout manager are created. If the fragment has no
        // context at that moment, nothing is created and the loaded users are dropped.
        if (adapter == null) {
            context?.let {
                this.adapter = BlacklistAdapter(it, items).also { adapter ->
                    list.layoutManager = LinearLayoutManager(it, OrientationHelper.VERTICAL, false)
                    list.adapter = adapter
                }
            }
        } else adapter.setItems(items)
    }

    /**
     * A null user marks a row that is not a user. Such rows get view type 2.
     */
    class BlacklistItem(val user: User?, private val label: String?)


    inner class BlacklistAdapter(context: Context, data: List<BlacklistItem>) : BaseRecyclerAdapter<BlacklistItem, ItemViewHolder>(context, data) {

        /**
         * A user row is type 1 and any other row is type 2. A missing item falls back to 1.
         */
        override fun getItemViewType(position: Int): Int {
            return getItem(position)?.let { item ->
                if (item.user != null) 1
                else 2
            } ?: 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return if (viewType == 1) {
                inflater.inflate(R.layout.item_relation_user_black, parent, false)
                        .let {
                            UserViewHolder(it)
                        }
            } else {
                // Type 2 rows use a plain ItemViewHolder, which binds no views, so
                // onBindViewHolder leaves them as inflated.
                inflater.inflate(R.layout.inc_item_chat_text, parent, false)
                        .let {
                            ItemViewHolder(it)
                        }
            }
        }

        private val repository = AppComponentHolder.appc.getGlideRequests()

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = getItem(position) ?: return
            if (holder.itemViewType == 1) {
                val h = holder as UserViewHolder
                // The non-null assertion holds because type 1 is only given to items with a user,
                // and a null item already returned above.
                bindUser(h, item.user!!)
            }
        }

        fun bindUser(holder: UserViewHolder, user: User) {
            // The default avatar is shown while the image loads and when it fails. circleCrop
            // makes the image round.
            repository.load(user.getHeadImageUrl())
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .circleCrop()
                    .fitCenter()
                    .into(holder.avatar)
            holder.name.text = user.nickname
            holder.badgesView.bindUser(user)
        }


    }

    open class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // bindViews is open and is called during construction, so subclasses assign their
            // views here. UserViewHolder's lateinit fields have no initializers, so these
            // assignments are not overwritten afterwards.
            bindViews(itemView)
        }

        open fun bindViews(itemView: View) {

        }
    }

    inner class UserViewHolder(itemView: View) : ItemViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        lateinit var avatar: ImageView
        lateinit var name: TextView
        lateinit var badgesView: UserBadgesView

        override fun bindViews(itemView: View) {
            avatar = ButterKnife.findById(itemView, R.id.avatar)
            name = ButterKnife.findById(itemView, R.id.name)
            badgesView = itemView.findViewById(R.id.user_badges)

            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            // NO_POSITION means the holder is no longer bound to a row, for example while it is
            // being removed, so the click is ignored.
            if (position != RecyclerView.NO_POSITION) {
                adapter?.let { adapter ->
                    val item = adapter.getItem(position)
                    item?.user?.let { user ->
                        context?.let { context ->
                            StatTracker.trackOpenUserInfo("black", user.id)
                            UserInfoActivity.start(context, user)
                        }
                    }
                }
            }
        }

        override fun onLongClick(v: View?): Boolean {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                adapter?.let { adapter ->
                    val user = adapter.getItem(position)?.user ?: return false
                    val ctx = context ?: return false


                    // The dialog keeps the position from the long press, and the OK handler
                    // removes that index.
                    CustomDialog.Builder(ctx)
                            .setTitle(R.string.dialog_title_tip)
                            .setMessage("确定将\"${user.nickname}\"从黑名单移除?")
                            .setNegativeButton(R.string.dialog_btn_cancel, null)
                            .setPositiveButton(R.string.dialog_btn_ok, DialogInterface.OnClickListener { dialog, which ->
                                simpleRelationView.unblockUser(user.id)

                                // The row is removed locally at once. The list is not reloaded
                                // after unblocking.
                                adapter.removeItem(position)
                                if (adapter.isEmpty) {
                                    // Once the list is empty, finishRefresh runs again so the
                                    // loading state can reflect the empty list.
                                    onError(false, null)
                                }
                            })
                            .show()
                    // Returning true consumes the long press so no click follows. false is
                    // returned when no dialog was shown.
                    return true
                }
            }
            return false
        }


    }
}
