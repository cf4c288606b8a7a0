/*
 * Adapts callback-based Tencent IM SDK calls (fetching and sending conversation messages, and
 * creating, joining and quitting groups) into RxJava Observables, and adds helpers that test and
 * filter messages. Each public factory wraps one ObservableOnSubscribe, so nothing reaches the SDK
 * until a subscriber attaches, and every new subscription issues a fresh request. The SDK callback
 * then forwards the outcome to the emitter. It skips the outcome when the subscriber has already
 * disposed, and it turns SDK failures into ApiException carrying the error code and description.
 */
package xy.ixbero.android.im

import com.tencent.TIMCallBack
import com.tencent.TIMConversation
import com.tencent.TIMCustomElem
import com.tencent.TIMElemType
import com.tencent.TIMGroupManager
import com.tencent.TIMMessage
import com.tencent.TIMValueCallBack
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
import xy.ixbero.vvlive.android.util.ErrorCodeException as ApiException
import java.nio.charset.Charset

object ChatManager {
    /**
     * Builds a cold Observable that, on each subscription, asks the conversation for up to
     * pageSize messages relative to message, which is passed through unchanged and may be null,
     * then emits the returned list once and completes; a null list from the SDK completes with no
     * item.
     */
    fun getMessages(conversation: TIMConversation, message: TIMMessage?, pageSize: Int = 20): Observable<List<TIMMessage>> {
        val source = MessageListOnSubscribe(conversation, message)
        // The page size is a mutable field on the source and is set before create, so it is fixed
        // by the time subscribe reads it.
        if (source.pageSize != pageSize) {
            source.pageSize = pageSize
        }
        return Observable.create<List<TIMMessage>>(source)
    }

    /**
     * Returns true only when no element is a group-system element and every custom element's ext
     * decodes to exactly "vvlive"; other element types pass, and a message with zero elements also
     * yields true. Example: a text element plus a custom element with ext "vvlive" gives true, but
     * adding a GroupSystem element returns false as soon as that element is reached.
     */
    fun isAppMessage(msg: TIMMessage): Boolean {
        var i = 0
        while (i < msg.elementCount.toInt()) {
            val element = msg.getElement(i)
            val type = element.type
            when (type) {
                TIMElemType.GroupSystem -> return false
                else -> {
                }
            }
            // Custom elements must carry the app's marker in their ext field
            if (type == TIMElemType.Custom) {
                val custEl = element as TIMCustomElem
                // The comparison is exact and case-sensitive, so any other marker rejects the
                // whole message.
                if ("vvlive" != String(custEl.ext, Charset.forName("UTF-8"))) {
                    return false
                }
            }
            i++
        }
        return true
    }

    /**
     * Requires both peer and conversation type to match, so the same peer id in conversations of
     * different types counts as different; a null message, or one with no conversation, gives
     * false.
     */
    fun isSameConversation(message: TIMMessage?, conversation: TIMConversation): Boolean =
        message?.conversation?.let {
            it.peer == conversation.peer && it.type == conversation.type
        } ?: false

    fun sendMessage(conversation: TIMConversation, msg: TIMMessage): Observable<TIMMessage> =
        Observable.create(SendMessageOnSubscribe(conversation, msg))

    fun joinGroup(groupId: String): Observable<String> = Observable.create(JoinGroupOnSubscribe(groupId))

    /**
     * Emits the created group id; see CreateGroupOnSubscribe for how the room number is passed to
     * the SDK.
     */
    fun createChatRoom(roomId: Int): Observable<String> =
        Observable.create(CreateGroupOnSubscribe(roomId))

    fun joinChatRoom(roomId: Int): Observable<String> =
        Observable.create(JoinChatRoomOnSubscribe(roomId))

    /**
     * Quits the group whose id is the room number's decimal string and emits that id on success.
     */
    fun quitGroup(roomId: Int): Observable<String> =
        Observable.create(QuitGroupOnSubscribe(roomId))

    /**
     * Edits the given list in place, for example as a doOnNext step, dropping each message that
     * isAppMessage rejects; removal goes through the iterator so the list can change while it is
     * walked, and a list that does not support removal makes iterator.remove throw.
     */
    class MessageFilter : Consumer<MutableList<TIMMessage>> {
        override fun accept(list: MutableList<TIMMessage>) {
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val msg = iterator.next()
                if (!isAppMessage(msg)) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Holds the fetch parameters; each subscribe call makes a new request with its own callback
     * bound to that subscriber's emitter.
     */
    class MessageListOnSubscribe(private val conversation: TIMConversation,
                                 private val message: TIMMessage?
    ) : ObservableOnSubscribe<List<TIMMessage>> {
        var pageSize = 20

        class GetMessageCallback internal constructor(private val emitter: ObservableEmitter<List<TIMMessage>>) : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(timMessages: List<TIMMessage>?) {
                handleMessages(timMessages)
            }

            override fun onError(code: Int, desc: String?) {
                if (!emitter.isDisposed) {
                    // The SDK error code and description are kept on the exception so callers can
                    // branch on the code.
                    emitter.onError(ApiException(code, desc, "null" + ", Get message, errCode: " + code + ", errMsg: " + desc))
                }
            }

            private fun handleMessages(messages: List<TIMMessage>?) {
                if (!emitter.isDisposed) {
                    if (messages != null) {
                        emitter.onNext(messages)
                    }
                    emitter.onComplete()
                }
            }
        }

        @Throws(Exception::class)
        override fun subscribe(emitter: ObservableEmitter<List<TIMMessage>>) {
            conversation.getMessage(pageSize, message, GetMessageCallback(emitter))
        }
    }

    class SendMessageOnSubscribe(private val conversation: TIMConversation,
                                 private val msg: TIMMessage
    ) : ObservableOnSubscribe<TIMMessage> {

        class SendMessageCallback internal constructor(private val emitter: ObservableEmitter<TIMMessage>) : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(timMessage: TIMMessage?) {
                handleSuccess(timMessage)
            }

            override fun onError(code: Int, desc: String?) {
                if (!emitter.isDisposed) {
                    emitter.onError(ApiException(code, desc, "null" + ", Send message, errCode: " + code + ", errMsg: " + desc))
                }
            }

            private fun handleSuccess(message: TIMMessage?) {
                if (!emitter.isDisposed) {
                    // The message passed to the success callback is ignored; success only
                    // completes the stream, because the item was already emitted in subscribe.
                    emitter.onComplete()
                }
            }
        }

        @Throws(Exception::class)
        override fun subscribe(emitter: ObservableEmitter<TIMMessage>) {
            // The send request is issued before the message is emitted; whichever callback arrives
            // afterwards decides between onComplete and onError.
            conversation.sendMessage(msg, SendMessageCallback(emitter))
            // The message is emitted right away; the callback only completes or fails the stream
            if (!emitter.isDisposed) {
                emitter.onNext(msg)
            }
        }
    }

    class CreateGroupOnSubscribe(private val roomId: Int) : ObservableOnSubscribe<String> {

        class CreateGroupCallback internal constructor(private val emitter: ObservableEmitter<String>) : TIMValueCallBack<String> {

            override fun onError(code: Int, desc: String?) {
                if (!emitter.isDisposed) {
                    emitter.onError(ApiException(code, desc, "IMSDK, Create IMAV group, errCode: " + code + ", errMsg: " + desc))
                }
            }

            /**
             * A null group id completes the stream without emitting any item.
             */
            private fun onGroupCreated(groupId: String?) {
                if (!emitter.isDisposed) {
                    if (groupId != null) {
                        emitter.onNext(groupId)
                    }
                    emitter.onComplete()
                }
            }

            override fun onSuccess(groupId: String?) {
                onGroupCreated(groupId)
            }
        }

        @Throws(Exception::class)
        override fun subscribe(emitter: ObservableEmitter<String>) {
            // The decimal string is passed as both string arguments of createGroup, e.g. roomId 42
            // sends "42" twice, together with the "AVChatRoom" type and an empty member list.
            val roomId = this.roomId.toString()
            TIMGroupManager.getInstance().createGroup("AVChatRoom",
                    ArrayList(), roomId, roomId, CreateGroupCallback(emitter))
        }

    }

    class JoinChatRoomOnSubscribe(private val roomId: Int) : ObservableOnSubscribe<String> {
        /**
         * The group id is held here because the SDK success callback carries no value to emit.
         */
        class JoinChatRoomCallback internal constructor(private val emitter: ObservableEmitter<String>, private val groupId: String) : TIMCallBack {

            override fun onSuccess() {
                if (!emitter.isDisposed) {
                    emitter.onNext(groupId)
                    emitter.onComplete()
                }
            }

            override fun onError(code: Int, desc: String?) {
                if (!emitter.isDisposed) {
                    emitter.onError(ApiException(code, desc, "IMSDK, Join IMAV group, errCode: " + code + ", errMsg: " + desc))
                }
            }
        }

        @Throws(Exception::class)
        override fun subscribe(emitter: ObservableEmitter<String>) {
            // e.g. roomId 42 applies with the text "join chat room 42" and, on success, emits
            // "42".
            val roomId = this.roomId.toString()
            TIMGroupManager.getInstance().applyJoinGroup(roomId,
                    "join chat room $roomId", JoinChatRoomCallback(emitter, roomId))
        }
    }

    /**
     * Same flow as JoinChatRoomOnSubscribe, but it takes the group id string as given and uses an
     * anonymous callback; its errors carry a different description text.
     */
    class JoinGroupOnSubscribe constructor(private val groupId: String) : ObservableOnSubscribe<String> {
        @Throws(Exception::class)
        override fun subscribe(emitter: ObservableEmitter<String>) {
            TIMGroupManager.getInstance().applyJoinGroup(groupId,
                    "join chat room $groupId", object : TIMCallBack {
                override fun onSuccess() {
                    if (!emitter.isDisposed) {
                        emitter.onNext(groupId)
                        emitter.onComplete()
                    }
                }

                override fun onError(code: Int, desc: String?) {
                    if (!emitter.isDisposed) {
                        emitter.onError(ApiException(code, desc, "IMSDK, Join group, errCode: " + code + ", errMsg: " + desc))
                    }
                }
            })
        }
    }

    class QuitGroupOnSubscribe(private val roomId: Int) : ObservableOnSubscribe<String> {

        class QuitGroupCallback internal constructor(private val emitter: ObservableEmitter<String>, private val groupId: String) : TIMCallBack {
            override fun onSuccess() {
                if (!emitter.isDisposed) {
                    emitter.onNext(groupId)
                    emitter.onComplete()
                }
            }

            override fun onError(code: Int, desc: String?) {
                if (!emitter.isDisposed) {
                    emitter.onError(ApiException(code, desc, "IMSDK, quit IMAV group, errCode: " + code + ", errMsg: " + desc))
                }
            }
        }

        @Throws(Exception::class)
        override fun subscribe(emitter: ObservableEmitter<String>) {
            val roomId = this.roomId.toString()
            // The same decimal string is both the id sent to quitGroup and the item emitted on
            // success, e.g. roomId 7 quits "7" and emits "7".
            TIMGroupManager.getInstance().quitGroup(roomId, QuitGroupCallback(emitter, roomId))
        }
    }
}
