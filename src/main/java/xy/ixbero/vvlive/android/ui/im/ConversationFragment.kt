/*
 * Hosts the conversation list in a LazyFragment. initData binds the views and the swipe refresher,
 * onActivityReady starts the presenter, and onDestroyView stops it. Presenter start,
 * pull-to-refresh and new messages all end in showConversations, which builds the adapter once and
 * afterwards only swaps its items. Load start and end are passed to RoomEnterHelper together with
 * the refresher and the current adapter.
 */
package xy.ixbero.vvlive.android.ui.im

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import dagger.android.support.AndroidSupportInjection
import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.chat.message.ConversationItem
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.user.UserCache
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

/**
 * The messages page: the user's conversations (ChatPresenterImpl, injected), newest first. A row
 * opens the chat with that peer (ChatActivity reads ObjectCache "imcId").
 */
class ConversationFragment : LazyFragment(), ConversationContract.ConversationView, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set only through setPresenter. Calling start, stop or refresh before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: ConversationContract.ConversationPresenter

    @BindView(R.id.titleBar)
    lateinit var toolbar: Toolbar
    @BindView(R.id.refresh)
    lateinit var refresher: SwipeRefreshLoadingStateLayout
    @BindView(R.id.list)
    lateinit var list: RecyclerView

    /**
     * Null until the first showConversations that has a context, so RoomEnterHelper receives null
     * before then.
     */
    private var adapter: ConversationAdapter? = null

    override fun getLayoutId(): Int = R.layout.layout_conversation_list

    override fun setPresenter(presenter: ConversationContract.ConversationPresenter) {
        this.presenter = presenter
    }

    override fun initData() {
        // If rootView is null, binding is skipped and the @BindView fields stay unset, so any
        // later use of them throws.
        rootView?.let {
            ButterKnife.bind(this, it)
            toolbar.title = "消息"
            refresher.setColorSchemeResources(R.color.colorPrimary)
            refresher.setOnRefreshListener(this)
        }
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        AndroidSupportInjection.inject(this)
        // start registers for new messages and loads at once; stop in onDestroyView undoes both.
        presenter.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the message observer and cancels the running load, so the presenter no longer
        // calls back into this view once its views are gone.
        presenter.stop()
    }

    override fun onRefresh() {
        // Goes through the presenter, which cancels any load still in flight before starting
        // again.
        presenter.loadConversations()
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    override fun onError(local: Boolean, error: Throwable?) {
        // Called for both outcomes: local is true after a failed load and false after a successful
        // one. Either way the refresh is finished.
        RoomEnterHelper.finishRefresh(refresher, local, adapter)
    }

    override fun showConversations(items: List<ConversationItem>) {
        // The first list creates the adapter and the layout manager. Later lists reuse the same
        // adapter through setItems.
        val a = adapter
        if (a == null) {
            // Without a context (the fragment is not attached) the list is dropped and adapter
            // stays null, so the next call tries again.
            val ctx = context ?: return
            val newAdapter = ConversationAdapter(ctx, items)
            list.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
            list.adapter = newAdapter
            adapter = newAdapter
        } else {
            a.setItems(items)
        }
    }

    private inner class ConversationAdapter(context: Context, items: List<ConversationItem>)
        : BaseRecyclerAdapter<ConversationItem, ConversationHolder>(context, items) {
        /**
         * One Glide request manager per adapter, taken from the app component and used for every
         * row's avatar.
         */
        private val imageLoader = AppComponentHolder.appc.getGlideRequests()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationHolder =
                ConversationHolder(inflater.inflate(R.layout.item_conversation, parent, false))

        override fun onBindViewHolder(holder: ConversationHolder, position: Int) {
            // A null item leaves the recycled row's views as they were.
            val item = getItem(position) ?: return
            // item.name serves as the peer's id: it is checked against PeerClassifier's ids and
            // passed to UserCache.loadUser.
            val peer = item.name
            holder.time.text = item.timeText
            holder.summary.text = item.summary
            val unread = item.unreadCount
            holder.count.visibility = if (unread > 0) View.VISIBLE else View.GONE
            // Counts above 99 are capped: 150 shows "99+" and 7 shows "7". A count of 0 is hidden
            // by the line above.
            holder.count.text = if (unread > 99) "99+" else unread.toString()
            // Reset to the default first because holders are recycled. Only a successfully loaded
            // user replaces it, so official accounts keep the default.
            holder.avatar.setImageResource(R.drawable.ic_default_avatar)
            // The official accounts 10002, 10003 and 10004 get a fixed title from PeerClassifier
            // and no user lookup.
            if (PeerClassifier.isSystemPeer(peer) || PeerClassifier.isOnlineService(peer)) {
                holder.name.text = PeerClassifier.getPeerTitle(peer)
            } else {
                holder.name.text = peer
                // The id is shown until the user loads. Errors are ignored, which leaves the id
                // and the default avatar in place.
                UserCache.loadUser(peer)
                        .compose(createConsumer())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onError = {}) { user ->
                            if (holder.adapterPosition == position) {
                                // Applied only while the holder is still bound to the position
                                // this load was started for, so a row recycled to another position
                                // keeps its new content.
                                holder.name.text = user.nickname
                                imageLoader.load(user.getHeadImageUrl())
                                        .placeholder(R.drawable.ic_default_avatar)
                                        .error(R.drawable.ic_default_avatar)
                                        .circleCrop()
                                        .into(holder.avatar)
                            }
                        }
            }
        }
    }

    private inner class ConversationHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        val time: TextView = itemView.findViewById(R.id.time)
        val summary: TextView = itemView.findViewById(R.id.desc)
        val count: TextView = itemView.findViewById(R.id.count)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Looks up the item by adapterPosition at click time; if getItem gives null, the click
            // is ignored.
            val item = adapter?.getItem(adapterPosition) ?: return
            // Put into the cache before startActivity, so the value is there when ChatActivity
            // reads it. A later click overwrites it.
            ObjectCache.getInstance().put("imcId", item.name)
            startActivity(Intent(activity, ChatActivity::class.java))
        }
    }
}
