/*
 * Chat screen for one conversation, whose peer id is read from ObjectCache under "imcId".
 * setPresenter must run before onActivityReady, and initData must bind the views before the title
 * bar and list are used. onActivityReady sets up the presenter and asks for the first page. The
 * presenter then calls showMessages and appendMessage, and the first showMessages builds the
 * adapter. Reaching the top of the list requests older messages anchored on the first shown item.
 * Images chosen elsewhere arrive as PathPairHolder events on RxBus and are sent as image messages.
 * The input callbacks and the error, user and order callbacks do nothing.
 */
package xy.ixbero.vvlive.android.ui.im

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.chat.message.ImageMessage
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model.PathPairHolder
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.view.drawable.SolidColorDrawable

/**
 * Description 聊天Fragment
 */
class SystemChatFragment : LazyFragment(), ChatContract.ChatView, ChatInputContract.Callback {

    /**
     * Both are lateinit: setPresenter() must deliver the presenter before onActivityReady, and identify
     * is set only once a valid id is found.
     */
    private lateinit var identify: String
    private lateinit var presenter: ChatContract.ChatPresenter
    /**
     * Stays null until the first showMessages with a live context, so appendMessage calls before
     * then are not shown.
     */
    private var adapter: ChatAdapter? = null

    @BindView(R.id.list)
    lateinit var list: RecyclerView

    @BindView(R.id.titleBar)
    lateinit var titleBar: Toolbar

    @BindView(R.id.name)
    lateinit var nameText: TextView

    @BindView(R.id.chat_input)
    lateinit var input: ChatInputView

    override fun onError(isLogin: Boolean, throwable: Throwable?) {

    }

    override fun onUserUpdated(user: User) {

    }

    override fun onCustomEvent(order: ServiceOrder?) {

    }

    override fun getLayoutId(): Int {
        return R.layout.layout_chat_sys
    }

    override fun initData() {
        view?.let {
            ButterKnife.bind(this, it)
            input.chatView = this
            // The back arrow calls onHomeSelected only when the host is a LifecycleActivity.
            titleBar.setNavigationOnClickListener {
                (activity as? LifecycleActivity)?.onHomeSelected()
            }
            // A finger down on the list closes any open input panel. Returning false leaves
            // scrolling to the RecyclerView.
            list.setOnTouchListener { _, event ->
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    input.inputMode = ChatInputView.InputMode.NONE
                }
                false
            }
            list.addOnScrollListener(ScrollListener())
        }
    }

    override fun onActivityReady(activityState: Bundle?) {
        super.onActivityReady(activityState)
        // A missing, empty or non-String id finishes the activity before identify or the presenter
        // is touched.
        val id = ObjectCache.getInstance().get("imcId") as? String
        if (id.isNullOrEmpty()) {
            this@SystemChatFragment.activity?.finish()
            return
        }
        identify = id!!
        // Only peers that PeerClassifier does not treat as system peers get a "Chat to:" title;
        // system peers get their mapped title in both the toolbar and the name field.
        if (!PeerClassifier.isSystemPeer(id)) {
            setTitle("Chat to: $id")
        } else {
            titleBar.title = PeerClassifier.getPeerTitle(id)
            nameText.setText(PeerClassifier.getPeerTitle(id))
        }
        // The conversation must be set before start and the loads, which use it. Passing null asks
        // for the newest page.
        presenter.setConversation(identify)
        presenter.start()
        presenter.loadMoreMessages(null)
        presenter.loadOrder()

        //监听图片选择结果
        RxBus.instance.observeOfType(PathPairHolder::class.java).compose(createConsumer()).subscribeBy {
            val path = it.originPath
            if (!path.isNullOrEmpty()) {
                val message = ImageMessage(it.originPath)
                presenter.sendMessage(message.message!!)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the start in onActivityReady, but it also runs when onActivityReady returned
        // early without starting the presenter.
        presenter.stop()
    }

    override fun onInputModeChanged(old: ChatInputView.InputMode, newMode: ChatInputView.InputMode) {

    }

    override fun onSendClick() {

    }

    override fun onPictureClick() {

    }

    override fun onCameraClick() {

    }

    override fun onRecordEvent(event: Int) {

    }

    /**
     * The first call creates the adapter even for an empty list. Later empty lists are ignored,
     * and later non-empty lists are older history put at the top. Example: with 20 rows shown, 10
     * older messages go to positions 0–9 and the list scrolls to 9, the newest of that batch.
     */
    override fun showMessages(msgList: List<ChatMessage>) {
        val d = adapter
        if (d == null || !msgList.isEmpty()) {
            if (d == null) {
                context?.let {
                    val adapter = ChatAdapter(it, msgList)
                    adapter.setUserProvider(presenter)
                    // Orientation 1 is vertical, for both the layout manager and the divider.
                    list.layoutManager = LinearLayoutManager(it, 1, false)
                    val decoration = DividerItemDecoration(it, 1)
                    // The dividers are view_padding tall.
                    val height = it.resources.getDimensionPixelOffset(R.dimen.view_padding)
                    decoration.setDrawable(SolidColorDrawable(height))
                    list.addItemDecoration(decoration)
                    list.adapter = adapter
                    this.adapter = adapter
                    // Opens the list at its newest message.
                    list.scrollToPosition(adapter.itemCount - 1)
                }
            } else {
                d.insertItemsAt(0, msgList)
                list.smoothScrollToPosition(msgList.size - 1)
            }
        }
    }

    override fun appendMessage(msg: ChatMessage?) {
        if (msg != null) {
            adapter?.let {
                // New messages go to the end and the list scrolls smoothly to them.
                it.addItem(msg)
                list.smoothScrollToPosition(it.itemCount - 1)
            }
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("Add one msg " + msg.displayText)
            }
        } else {
            // No message means the data changed as a whole, so every row is rebound.
            adapter?.notifyDataSetChanged()
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("Refresh all msg in conversation")
            }
        }
    }

    override fun setPresenter(presenter: ChatContract.ChatPresenter) {
        this.presenter = presenter
    }

    override fun onLoadStart() {

    }

    private inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(view: RecyclerView?, x: Int, y: Int) {

        }

        /**
         * Paging runs only when scrolling has stopped (state 0 is idle) with the first row
         * visible.
         */
        override fun onScrollStateChanged(recyclerView: RecyclerView, scrollState: Int) {
            val manager = recyclerView.layoutManager
            if (manager is LinearLayoutManager) {
                val firstVisibleItem = manager.findFirstVisibleItemPosition()
                if (scrollState == 0 && firstVisibleItem == 0) {
                    // When presenter.isLoading() is true, nothing more is loaded.
                    if (presenter.isLoading()) {
                        return
                    }
                    val adapter = this@SystemChatFragment.adapter
                    if (adapter == null) {
                        return
                    }
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("load more")
                    }
                    // The oldest shown message's TIMMessage is the anchor for the next older page.
                    // Without one, nothing is requested.
                    val message = adapter.getItem(0)
                    if (message != null) {
                        val m = message.message
                        if (m != null) {
                            presenter.loadMoreMessages(m)
                        }
                    }
                }
            }
        }
    }
}
