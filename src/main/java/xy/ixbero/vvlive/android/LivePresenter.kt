/*
 * Wraps the live-room SDK behind Rx Observables so the view layer can create, join and leave
 * rooms, send and withdraw guest invitations, and move the current member between roles. Each
 * public method builds its options or command at call time, then returns Observable.create over a
 * small ObservableOnSubscribe class whose subscribe starts the SDK call. The SDK callback then
 * emits one value and completes, or signals an ErrorCodeException carrying the code, the message
 * and a text naming the step that failed. Nothing runs until a caller subscribes, and each new
 * subscription repeats the SDK call.
 */
package xy.ixbero.vvlive.android

import com.tencent.ilivesdk.ILiveCallBack
import com.tencent.ilivesdk.core.ILiveRoomManager
import com.tencent.livesdk.ILVChangeRoleRes
import com.tencent.livesdk.ILVCustomCmd
import com.tencent.livesdk.ILVLiveManager
import com.tencent.livesdk.ILVLiveRoomOption
import com.tencent.livesdk.ILVText
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.util.ErrorCodeException as ApiException

/**
 * The constructor hands this presenter to the view at once, so the view holds its reference before
 * any method here is called.
 */
class LivePresenter(private val view: LiveContract.View) : LiveContract.Presenter {
    init {
        view.setPresenter(this)
    }

    override fun createRoom(roomId: Int): Observable<Int> {
        // The host is identified by the logged-in user's id; the !! throws NullPointerException
        // when no user is stored, before any Observable is built. authBits of -1L sets every bit
        // of the Long.
        val createRoomOption = ILVLiveRoomOption(UserManager.instance.user!!.id)
                .controlRole("LiveHost")
                .authBits(-1L)
                .cameraId(0)
                .videoRecvMode(1) as ILVLiveRoomOption
        // The option object is captured here and reused by every subscription to this Observable.
        return Observable.create(CreateRoomSubscriber(roomId, createRoomOption))
    }

    override fun joinRoom(roomId: Int): Observable<Int> {
        // Unlike createRoom, joining uses a fixed identifier string rather than the current user,
        // and camera and microphone stay off on entry.
        val joinRoomOption = ILVLiveRoomOption("hol_10010")
                .autoCamera(false)
                .controlRole("Guest")
                .authBits(170)
                .videoRecvMode(1)
                .autoMic(false) as ILVLiveRoomOption
        return Observable.create(JoinRoomSubscriber(roomId, joinRoomOption))
    }

    override fun sendInvite(guestId: String): Observable<Boolean> {
        val customCmd = ILVCustomCmd().apply {
            // The command number is what separates this message from the one built in
            // cancelInvite; the guest is addressed by guestId as a one-to-one message with an
            // empty parameter.
            setCmd(1795)
            setType(ILVText.ILVTextType.eC2CMsg)
            setDestId(guestId)
            setParam("")

        }
        return Observable.create(SendInviteSubscriber(customCmd))
    }

    /**
     * Builds the same one-to-one message as sendInvite, differing only in the command number and
     * the error text.
     */
    override fun cancelInvite(guestId: String): Observable<Boolean> {
        val customCmd = ILVCustomCmd().apply {
            setCmd(1797)
            setType(ILVText.ILVTextType.eC2CMsg)
            setDestId(guestId)
            setParam("")

        }
        return Observable.create(CancelInviteSubscriber(customCmd))
    }

    /**
     * Returns null instead of an Observable when the SDK reports no entered room; the room check
     * happens at call time, not at subscription.
     */
    override fun downToNormal(): Observable<ILVChangeRoleRes>? {
        val manager = ILiveRoomManager.getInstance()
        if (manager.isEnterRoom) {
            return Observable.create(DownToNormalSubscriber)
        }
        return null
    }

    /**
     * Same room check as downToNormal; the role change itself starts only on subscription.
     */
    override fun upToVideo(): Observable<ILVChangeRoleRes>? {
        val manager = ILiveRoomManager.getInstance()
        if (manager.isEnterRoom) {
            return Observable.create(UpToVideoSubscriber)
        }
        return null
    }

    /**
     * No room check here: the quit request goes to the SDK whether or not a room was entered.
     */
    override fun quitRoom(): Observable<Boolean> {
        return Observable.create(QuitRoomSubscriber)
    }

    /**
     * Lifecycle hooks required by Startable; this presenter keeps no state to set up or release.
     */
    override fun start() {
    }

    override fun stop() {

    }

    /**
     * Emits the requested roomId itself on success; the SDK's callback data is ignored.
     */
    private class CreateRoomSubscriber(private val roomId: Int, private val roomOption: ILVLiveRoomOption) : ObservableOnSubscribe<Int> {
        override fun subscribe(e: ObservableEmitter<Int>) {
            ILVLiveManager.getInstance().createRoom(roomId, roomOption, object : ILiveCallBack<Any> {
                override fun onSuccess(data: Any?) {
                    // Skipping emission after disposal keeps a late SDK callback from signalling a
                    // subscriber that has already gone.
                    if (!e.isDisposed) {
                        e.onNext(roomId)
                        e.onComplete()
                    }
                }

                // SDK failures become ErrorCodeException so subscribers can read errCode; module,
                // code and message are also folded into the text.
                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    if (!e.isDisposed) {
                        e.onError(ApiException(errCode, errMsg, "$module, create room fail, errCode: $errCode, errMsg: $errMsg"))
                    }
                }
            })
        }
    }

    /**
     * Mirrors CreateRoomSubscriber, but calls joinRoom and emits the roomId on success.
     */
    private class JoinRoomSubscriber(private val roomId: Int, private val roomOption: ILVLiveRoomOption) : ObservableOnSubscribe<Int> {
        override fun subscribe(e: ObservableEmitter<Int>) {
            ILVLiveManager.getInstance().joinRoom(roomId, roomOption, object : ILiveCallBack<Any> {
                override fun onSuccess(data: Any?) {
                    if (!e.isDisposed) {
                        e.onNext(roomId)
                        e.onComplete()
                    }
                }

                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    if (!e.isDisposed) {
                        e.onError(ApiException(errCode, errMsg, "$module, join room fail, errCode: $errCode, errMsg: $errMsg"))
                    }
                }
            })
        }
    }

    /**
     * Reports only that the SDK accepted the command: true, then completion.
     */
    private class SendInviteSubscriber(private val customCmd: ILVCustomCmd) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(e: ObservableEmitter<Boolean>) {
            ILVLiveManager.getInstance().sendCustomCmd(customCmd, object : ILiveCallBack<Any> {
                override fun onSuccess(data: Any?) {
                    if (!e.isDisposed) {
                        e.onNext(true)
                        e.onComplete()
                    }
                }

                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    if (!e.isDisposed) {
                        e.onError(ApiException(errCode, errMsg, "$module, send invite error, errCode: $errCode, errMsg: $errMsg"))
                    }
                }
            })
        }
    }

    /**
     * Same flow as SendInviteSubscriber, differing only in its error text.
     */
    private class CancelInviteSubscriber(private val customCmd: ILVCustomCmd) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(e: ObservableEmitter<Boolean>) {
            ILVLiveManager.getInstance().sendCustomCmd(customCmd, object : ILiveCallBack<Any> {
                override fun onSuccess(data: Any?) {
                    if (!e.isDisposed) {
                        e.onNext(true)
                        e.onComplete()
                    }
                }

                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    if (!e.isDisposed) {
                        e.onError(ApiException(errCode, errMsg, "$module, close invite error, errCode: $errCode, errMsg: $errMsg"))
                    }
                }
            })
        }
    }

    /**
     * Declared as an object because it carries no fields; the emitter arrives with each subscribe
     * call, so one instance serves every subscription.
     */
    private object DownToNormalSubscriber : ObservableOnSubscribe<ILVChangeRoleRes> {
        override fun subscribe(e: ObservableEmitter<ILVChangeRoleRes>) {
            // Moves the current member to the Guest control role.
            ILVLiveManager.getInstance().downToNorMember("Guest", object : ILiveCallBack<ILVChangeRoleRes> {
                override fun onSuccess(data: ILVChangeRoleRes?) {
                    handleResult(data)
                }

                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    if (!e.isDisposed) {
                        e.onError(ApiException(errCode, errMsg, "$module, down to normal error, errCode: $errCode, errMsg: $errMsg"))
                    }
                }

                // A success callback with null data is turned into a RuntimeException, logged when
                // logging is on, so subscribers never receive a null value.
                fun handleResult(result: ILVChangeRoleRes?) {
                    if (result == null) {
                        if (Logger.isLogEnabled()) {
                            Logger.getDefault().error("down to normal success, but result is null", null)
                        }
                        e.onError(RuntimeException("down to normal success, but result is null"))
                    } else {
                        if (!e.isDisposed) {
                            e.onNext(result)
                            e.onComplete()
                        }
                    }
                }
            })
        }
    }

    /**
     * Same shape as DownToNormalSubscriber, but moves the member to the LiveGuest control role.
     */
    private object UpToVideoSubscriber : ObservableOnSubscribe<ILVChangeRoleRes> {
        override fun subscribe(e: ObservableEmitter<ILVChangeRoleRes>) {
            ILVLiveManager.getInstance().upToVideoMember("LiveGuest", true, true, object : ILiveCallBack<ILVChangeRoleRes> {
                override fun onSuccess(data: ILVChangeRoleRes?) {
                    handleResult(data)
                }

                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    if (!e.isDisposed) {
                        e.onError(ApiException(errCode, errMsg, "$module, up invite error, errCode: $errCode, errMsg: $errMsg"))
                    }
                }

                fun handleResult(result: ILVChangeRoleRes?) {
                    if (result == null) {
                        if (Logger.isLogEnabled()) {
                            Logger.getDefault().error("up invite success, but result is null", null)
                        }
                        e.onError(RuntimeException("up invite success, but result is null"))
                    } else {
                        if (!e.isDisposed) {
                            e.onNext(result)
                            e.onComplete()
                        }
                    }
                }
            })
        }
    }

    /**
     * Emits true once the SDK confirms the quit; the callback data is ignored.
     */
    private object QuitRoomSubscriber : ObservableOnSubscribe<Boolean> {

        override fun subscribe(e: ObservableEmitter<Boolean>) {
            ILVLiveManager.getInstance().quitRoom(object : ILiveCallBack<Any> {
                override fun onSuccess(data: Any?) {
                    if (!e.isDisposed) {
                        e.onNext(true)
                        e.onComplete()
                    }
                }

                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    if (!e.isDisposed) {
                        e.onError(ApiException(errCode, errMsg, "$module, quit room fail, errCode: $errCode, errMsg: $errMsg"))
                    }
                }
            })
        }
    }
}
