/*
 * Runs a one-to-one chat screen over a Tencent IM C2C conversation. setConversation must be called
 * before onStart, because onStart, onStop and the loaders read the lateinit conversation and
 * identify. onStart registers the live message observer, marks the conversation read, loads both
 * users and watches RxBus for order updates; onStop undoes this and prunes the local history.
 * History pages are converted on the io scheduler, flagged for time labels, reversed and then
 * handed to the view; live messages arrive through onMessage. The cached order and users are
 * exposed through getters that the row holders read.
 */
package xy.ixbero.vvlive.android.ui.im

import android.content.Context
import android.widget.Toast
import com.tencent.TIMConversation
import com.tencent.TIMConversationType
import com.tencent.TIMManager
import com.tencent.TIMMessage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.ListCompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import xy.ixbero.android.lifecycle.OnceStartable
import xy.ixbero.android.chat.message.ChatListItem
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.chat.message.ConversationItem
import xy.ixbero.android.chat.message.MessageFactory
import xy.ixbero.android.message.observer.MessageNotifier
import xy.ixbero.android.message.observer.MessageObserver
import xy.ixbero.android.im.ChatManager
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.ApiException as ApiErrorException
import xy.ixbero.vvlive.android.util.ErrorCodeException as ApiException
import xy.ixbero.vvlive.android.model.OrderIdHolder
import xy.ixbero.vvlive.android.model2.OrderStatus
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.ImNotifier
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.user.UserCache

internal class ChatPresenter(view: ChatContract.ChatView)
    : OnceStartable(),
        MessageObserver.Handler2,
        ChatContract.ChatPresenter {
    private val chatView = view
    private val api = AppComponentHolder.appc.getApi()
    /**
     * Set only in setConversation; any method that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var conversation: TIMConversation
    private var subscription: ListCompositeDisposable? = null
    private val messageListener = MessageObserver(this)
    private lateinit var identify: String
    private var chatModel: ChatListItem? = null
    private var order: ServiceOrder? = null
    private var loadingDisposable: Disposable? = null
    private var peerUser: User? = null
    private var selfUser: User? = null
    /**
     * Lets loadRecentMessages skip its work when no conversation was ever set.
     */
    private var initialized = false

    init {
        chatView.setPresenter(this)
    }

    override fun onStart() {
        MessageNotifier.addObserver(messageListener)
        markRead()
        loadUserInfo()

        this.subscription = ListCompositeDisposable().apply {
            // Debounce keeps only the last event from a 500 ms burst; the order is reloaded only
            // when that event names the order currently held.
            RxBus.instance.observeOfType(OrderIdHolder::class.java)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    val currentOrder = order
                    if (currentOrder != null && currentOrder.id == it.orderId) {
                        loadOrder()
                    }
                })
                .addTo(this)
        }
    }

    override fun onStop() {
        MessageNotifier.deleteObserver(messageListener)
        // Runs the pruning pass over the last 100 messages before the screen leaves.
        loadRecentMessages()
        subscription?.apply {
            dispose()
            clear()
            subscription = null
        }
        // Reads the lateinit identify, so onStop before setConversation throws.
        ImNotifier.clearCurrentPeer(identify)
    }

    override fun setConversation(identify: String) {
        this.identify = identify
        // The peer id doubles as the C2C conversation key.
        conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, identify)
        chatModel = ConversationItem(conversation)
        ImNotifier.currentPeer = identify
        initialized = true
    }

    fun markRead() {
        conversation.setReadMessage()
    }

    fun getView() = chatView

    override fun getSelfUser() = selfUser

    override fun getPeerUser() = peerUser

    override fun loadOrder() {
        // A failure clears the cached order and still notifies the view, passing null.
        api.getOrderByUserId(identify).compose(chatView.createConsumer<ServiceOrder>()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {
                order = null
                chatView.onCustomEvent(null)
            }) {
                order = it
                chatView.onCustomEvent(order)
            }
    }

    override fun getActiveOrderId(): String? {
        val currentOrder = order
        val orderValid = currentOrder != null && OrderStatus.isInProgress(currentOrder.orderStatus)
        // Yields an order id only while its status passes OrderStatus.isInProgress, and null otherwise.
        return if (orderValid) currentOrder?.id else null
    }

    fun loadUserInfo() {
        // selfUser is set synchronously, while peerUser arrives later from UserCache, so
        // getPeerUser() stays null until that load emits.
        selfUser = UserManager.instance.user
        UserCache.loadUser(identify).compose(chatView.createConsumer<User>()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
                peerUser = it
                chatView.onUserUpdated(it)
            }
    }

    override fun isLoading(): Boolean {
        val loading = loadingDisposable
        // Loading lasts from subscription until doFinally clears the field after completion, error
        // or disposal.
        return loading != null && !loading.isDisposed
    }

    override fun loadMoreMessages(message: TIMMessage?) {
        loadingDisposable = ChatManager.getMessages(conversation, message)
            .compose(chatView.createConsumer<List<TIMMessage>>())
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .doOnNext { ChatManager.MessageFilter().accept(it as MutableList<TIMMessage>) }
            .map {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("conversation: ${conversation.peer}, load msg: ${it.size}")
                }
                val list = ArrayList<ChatMessage>(it.size).apply {
                    for (timMessage in it) {
                        val msg = MessageFactory.create(timMessage)
                        if (msg != null) {
                            add(msg)
                            if (Logger.isLogEnabled()) {
                                Logger.getDefault().debug(msg.displayText + " => ${timMessage.timestamp()}")
                            }
                        }
                    }
                }
                // The page is newest first at this point, so list[index + 1] is the older
                // neighbour. For example, timestamps 1400 and 1000 give a gap of 400 s, which is
                // over 300, so the newer message gets a label; a gap of 200 s gives none.
                if (list.isNotEmpty()) {
                    for ((index, msg) in list.withIndex()) {
                        if (index == list.lastIndex) {
                            // The oldest message is compared with the current time instead: now
                            // 2000 and timestamp 1600 give 400 s, so it gets a label. A missing
                            // timestamp counts as 0, which always yields a label.
                            val timeSeparator = (System.currentTimeMillis() / 1000 - (msg.message?.timestamp() ?: 0L)) > 5 * 60
                            msg.isRead = timeSeparator
                        } else {
                            msg.isRead = needsTimeSeparator(msg, list[index + 1])
                        }
                    }
                }
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("${list.size} message valid")
                }
                // Reversed to oldest first before display.
                list.reverse()
                list
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { loadingDisposable = null }
            .subscribeBy(onStart = {
                chatView.onLoadStart()
            }, onError = {
                chatView.onError(true, it)
            }, onNext = {
                chatView.showMessages(it)
                chatView.onError(false, null)
            })
    }

    fun loadRecentMessages() {
        if (initialized) {
            // Calls remove() on each of the last 100 messages that isAppMessage rejects and counts
            // them for the log.
            ChatManager.getMessages(conversation, null, 100).observeOn(Schedulers.io()).subscribeBy {
                var removed = 0
                it.forEach {
                    if (ChatManager.isAppMessage(it).not()) {
                        it.remove()
                        removed++
                    }
                }
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("Removed $removed messages.")
                }
            }
        }
    }

    override fun onMessage(message: TIMMessage?) {
        if (message != null) {
            // Only app messages that belong to this conversation are marked read and appended;
            // those that MessageFactory cannot convert are dropped.
            if (ChatManager.isAppMessage(message)
                    && ChatManager.isSameConversation(message, conversation)) {
                val msg = MessageFactory.create(message)
                if (msg != null) {
                    conversation.setReadMessage(message)
                    chatView.appendMessage(msg)
                }
            }
        } else {
            // A null message comes from sendMessage's onComplete and reaches the view as
            // appendMessage(null).
            chatView.appendMessage(null)
        }
    }

    override fun onEvent(result: Any?) {
    }

    /**
     * 显示消息的时间
     */
    private fun needsTimeSeparator(currentMessage: ChatMessage, previousMessage: ChatMessage?): Boolean {
        // A current message without a timestamp never gets a label, and one without an older
        // neighbour always does.
        val currentTimestamp = currentMessage.message?.timestamp() ?: return false
        val previousTimestamp = previousMessage?.message?.timestamp() ?: return true
        return currentTimestamp - previousTimestamp > 5 * 60
    }

    override fun sendMessage(msg: TIMMessage) {
        StatTracker.trackImUsage("sender")
        // onNext broadcasts the sent message through MessageNotifier, and onComplete broadcasts
        // null. On failure the toast uses the user message for ErrorCodeException and otherwise
        // the fixed failure prefix with the exception text.
        ChatManager.sendMessage(conversation, msg).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    @Suppress("INACCESSIBLE_TYPE")
                    val context = AppComponentHolder.appc.getContext() as Context
                    val text = if (it is ApiErrorException) {
                        (if (it is ApiException) it.userMessage else "消息发送失败 - ${it.message}") + " ${it.error.errcode}"
                    } else {
                        // The errcode suffix is added only in the branch above, for
                        // ApiErrorException.
                        if (it is ApiException) it.userMessage else "消息发送失败 - ${it.message}"
                    }
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                },
                onComplete = {
                    MessageNotifier.notifyMessage(null)
                },
                onNext = {
                    MessageNotifier.notifyMessage(msg)
                })
    }
}
