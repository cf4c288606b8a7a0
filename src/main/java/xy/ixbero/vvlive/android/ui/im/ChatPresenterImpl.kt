/*
 * Drives a ConversationView from the IM SDK's conversation list. start registers a
 * java.util.Observer with MessageNotifier and loads once; stop unregisters it and cancels the load
 * in flight. The only state is the loading Disposable, and each load replaces the one before it.
 * The view hears of the load start through onLoadStart, then gets the items through
 * showConversations, and gets the outcome through onError's flag.
 */
package xy.ixbero.vvlive.android.ui.im

import com.tencent.TIMConversationType
import com.tencent.TIMManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import xy.ixbero.android.chat.message.ConversationItem
import xy.ixbero.android.chat.message.MessageFactory
import xy.ixbero.android.im.ChatManager
import xy.ixbero.android.message.observer.MessageNotifier
import xy.ixbero.android.rx.disposeIfNotDisposed
import xy.ixbero.android.rx.subscribeBy
import java.util.Observer

/**
 * Lists the C2C conversations of the logged-in user, each with its latest app message, newest
 * first; while started, every new message reloads the list.
 */
class ChatPresenterImpl(private val view: ConversationContract.ConversationView) : ConversationContract.ConversationPresenter {

    /**
     * Holds the running load. loadConversations and stop dispose it, so a superseded load stops
     * delivering to the view.
     */
    private var loading: Disposable? = null

    /**
     * Ignores which Observable fired and with what argument: any notification reloads the whole
     * list.
     */
    private val messageObserver = Observer { _, _ -> loadConversations() }

    override fun start() {
        MessageNotifier.addObserver(messageObserver)
        loadConversations()
    }

    override fun stop() {
        MessageNotifier.deleteObserver(messageObserver)
        loading.disposeIfNotDisposed()
    }

    override fun loadConversations() {
        // Cancels the previous load first, so a refresh during a load restarts it instead of
        // running two side by side.
        loading.disposeIfNotDisposed()
        // The conversation list is read on the calling thread. Only C2C entries are kept, so
        // conversations of any other type never reach the view.
        val conversations = TIMManager.getInstance().getConversionList()
                .filter { it.type == TIMConversationType.C2C }
        // concatMap fetches messages one conversation at a time, in list order, and toSortedList
        // waits for all of them. The view therefore gets one complete list, or only the onError
        // handler if any fetch fails.
        loading = Observable.fromIterable(conversations)
                .concatMap { conversation ->
                    ChatManager.getMessages(conversation, null, 100)
                            .map { messages ->
                                ConversationItem(conversation).apply {
                                    // Takes the first app message in the order getMessages returns
                                    // them. A conversation with none gets a null lastMessage and
                                    // is dropped by the filter below.
                                    lastMessage = messages.firstOrNull { ChatManager.isAppMessage(it) }
                                            ?.let { MessageFactory.create(it) }
                                }
                            }
                }
                .filter { it.lastMessage != null }
                .toSortedList()
                .toObservable()
                .compose(view.createConsumer<List<ConversationItem>>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onStart = { view.onLoadStart() }, onError = { view.onError(true, it) }) {
                    view.showConversations(it)
                    // Success also reports onError(false, null), which the fragment uses to finish
                    // the refresh state.
                    view.onError(false, null)
                }
    }
}
