/*
 * Receives new IM messages from the SDK and fans them out. Group messages go to
 * GroupChangeObservable, and all others go to this object's own observers. Non-group messages from
 * peers that PeerClassifier accepts are also pushed into a subject. There they are converted to
 * ChatMessages on the computation scheduler, and an action of type 11 posts an OrderIdHolder on
 * RxBus. Registration with TIMManager happens on first access of this object.
 */
package xy.ixbero.android.message.observer

import com.tencent.TIMConversationType
import com.tencent.TIMManager
import com.tencent.TIMMessage
import com.tencent.TIMMessageListener
import io.reactivex.BackpressureStrategy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.chat.message.CustomMessage
import xy.ixbero.android.chat.message.MessageFactory
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.model.OrderIdHolder
import xy.ixbero.vvlive.android.ui.im.PeerClassifier
import java.util.Observable

/**
 * 消息更新后的监听
 */
object MessageNotifier : Observable(), TIMMessageListener {

    /**
     * toSerialized allows onNext to be called from any SDK callback thread.
     */
    private val messageSubject = PublishSubject.create<TIMMessage>().toSerialized()

    init {
        TIMManager.getInstance().addMessageListener(this)

        // With LATEST backpressure, only the newest pending message is kept when conversion falls
        // behind.
        messageSubject.toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.computation())
                .map { it: TIMMessage -> MessageFactory.create(it) }
                .subscribeBy { dispatchMessage(it) }
    }


    /**
     * A group message notifies GroupChangeObservable, any other this notifier's observers. Always
     * returns false.
     */
    override fun onNewMessages(list: MutableList<TIMMessage>): Boolean {
        for (msg in list) {
            val conversation = msg.conversation
            val identifier = conversation.peer
            if (conversation.type == TIMConversationType.Group) {
                GroupChangeObservable.markChanged()
                GroupChangeObservable.notifyObservers(msg)
                continue
            } else {
                // setChanged is needed before each notifyObservers, since Observable clears the
                // flag after notifying.
                setChanged()
                notifyObservers(msg)

                if (PeerClassifier.isNotifyPeer(identifier)) {
                    messageSubject.onNext(msg)
                }
            }


        }

        return false
    }

    /**
     * A null message skips the group check and reaches this notifier's observers as null, which
     * MessageObserver passes on to onMessage.
     */
    fun notifyMessage(message: TIMMessage?) {
        message?.let {
            if(it.conversation.type == TIMConversationType.Group) {
                GroupChangeObservable.markChanged()
                GroupChangeObservable.notifyObservers(message)
                return
            }
        }

        setChanged()
        notifyObservers(message)
    }

    fun dispatchMessage(message: ChatMessage) {
        if (message is CustomMessage) {
            val action = message.data2.action
            action?.let {
                if (it.type == 11) {
                    var secondSec = 0
                    try {
                        // A non-numeric secondData leaves secondSec at 0; for example, "30" gives
                        // 30 and "abc" gives 0.
                        secondSec = Integer.parseInt(it.secondData)
                    } catch (ignore: Exception) {
                    }

                    RxBus.instance.post(OrderIdHolder(it.firstData, secondSec))
                }
            }
        }
    }
}
