/*
 * Wraps callback-based live SDK calls in RxJava types so callers can chain login, room entry, role
 * changes and media toggles. Each Completable or Observable is cold: the SDK call starts only when
 * it is subscribed, and the SDK callback reports back to the captured emitter after checking that
 * the subscriber has not disposed. SDK errors become ApiException, which carries the error code,
 * the message and a context string naming the module and the operation. The role changes first
 * check that a room has been entered, so they must be subscribed after a create or join succeeds;
 * the two room emitter classes supply that step.
 */
package xy.ixbero.android.im

import com.tencent.TIMManager
import com.tencent.TIMMessage
import com.tencent.ilivesdk.ILiveCallBack
import com.tencent.ilivesdk.ILiveSDK
import com.tencent.ilivesdk.core.ILiveLoginManager
import com.tencent.ilivesdk.core.ILiveRoomManager
import com.tencent.livesdk.ILVChangeRoleRes
import com.tencent.livesdk.ILVCustomCmd
import com.tencent.livesdk.ILVLiveManager
import com.tencent.livesdk.ILVLiveRoomOption
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.util.ErrorCodeException as ApiException

/**
 * Rx wrappers around the iLive SDK login, room, role and media calls.
 */

object LiveRoomController {
    
    /**
     * Sends a custom command through the live manager and completes when the SDK reports success;
     * tag is used only in the error text, to tell apart which caller's send failed.
     */
    fun sendCustomCmd(cmd: ILVCustomCmd, tag: String = ""): Completable {
        return Completable.create {
            // Inside the anonymous callback, it still refers to the Completable emitter captured
            // by the create lambda, not to a callback parameter.
            ILVLiveManager.getInstance().sendOnlineCustomCmd(cmd, object : ILiveCallBack<TIMMessage> {
                override fun onSuccess(message: TIMMessage?) {
                    onMessageSent(message)
                }
                
                private fun onMessageSent(message: TIMMessage?) {
                    // The SDK may call back after the subscriber has disposed; this check keeps
                    // the terminal event off a disposed emitter, where RxJava would hand an error
                    // to its global handler instead.
                    if (!it.isDisposed) {
                        it.onComplete()
                    }
                }
                
                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    if (!it.isDisposed) {
                        // The context string joins the inputs in order: module M, tag t and
                        // errCode 5 give "M, t, errCode: 5, errMsg: " followed by the SDK message.
                        it.onError(ApiException(errCode, errMsg, "$module, $tag, errCode: $errCode, errMsg: $errMsg"))
                    }
                }
            })
        }
    }
    
    /**
     * Logs in with the given user id and signature. Because the Completable is cold, every new
     * subscription runs the login again.
     */
    fun qcLogin(userId: String, qcSign: String): Completable {
        return Completable.create {
            ILiveLoginManager.getInstance().iLiveLogin(userId, qcSign, object : ILiveCallBack<Any> {
                override fun onSuccess(any: Any?) {
                    if (!it.isDisposed) {
                        it.onComplete()
                    }
                }
                
                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    if (!it.isDisposed) {
                        it.onError(ApiException(errCode, errMsg, "$module, qc login, errCode: $errCode, errMsg: $errMsg"))
                    }
                }
            })
        }
    }
    
    /**
     * Follows the same pattern as qcLogin for logout; only the operation named in the error text
     * differs.
     */
    fun qcLogout(): Completable {
        return Completable.create {
            ILiveLoginManager.getInstance().iLiveLogout(object : ILiveCallBack<Any> {
                override fun onSuccess(data: Any?) {
                    if (!it.isDisposed) {
                        it.onComplete()
                    }
                }
                
                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    if (!it.isDisposed) {
                        it.onError(ApiException(errCode, errMsg, "$module, qc login out fail, errCode: $errCode, errMsg: $errMsg"))
                    }
                }
            })
        }
    }
    
    /**
     * Leaves the current room and completes on the SDK's success callback; the data passed to that
     * callback is ignored.
     */
    fun quitRoom(): Completable {
        return Completable.create {
            ILVLiveManager.getInstance().quitRoom(object : ILiveCallBack<Any> {
                override fun onSuccess(data: Any?) {
                    if (!it.isDisposed) {
                        it.onComplete()
                    }
                }
                
                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    if (!it.isDisposed) {
                        it.onError(ApiException(errCode, errMsg, "$module, quit room fail, errCode: $errCode, errMsg: $errMsg"))
                    }
                }
            })
        }
    }
    
    /**
     * Reads the room manager's flag directly; the role-change methods below check the same flag
     * before they call the SDK.
     */
    fun isEnterRoom(): Boolean {
        return ILiveRoomManager.getInstance().isEnterRoom
    }

    /**
     * Whether qcLogin has logged this client in (the IM login the live SDK keeps).
     */
    fun isLoggedIn(): Boolean {
        // Returns true only when the IM manager reports a login user that is neither null nor
        // empty.
        return !TIMManager.getInstance().loginUser.isNullOrEmpty()
    }
    
    /**
     * Asks for the given role with the chosen audio and video flags; the Observable emits one
     * ILVChangeRoleRes and then completes, or it fails.
     */
    fun upToVideoMember(
        enableAudio: Boolean = true,
        enableVideo: Boolean = true,
        role: String = "LiveGuest"
    ): Observable<ILVChangeRoleRes> {
        return Observable.create<ILVChangeRoleRes> {
            // The role can only be changed inside a joined room
            if (!ILiveRoomManager.getInstance().isEnterRoom) {
                if (!it.isDisposed) {
                    // Failing early here means the SDK is never asked for a role change while
                    // outside a room.
                    it.onError(RuntimeException("You never join any room now!"))
                }
                // return@create leaves the subscribe lambda, so the SDK call below is skipped
                // after the error.
                return@create
            }
            
            ILVLiveManager.getInstance().upToVideoMember(role, enableAudio, enableVideo,
                object : ILiveCallBack<ILVChangeRoleRes> {
                    override fun onSuccess(data: ILVChangeRoleRes?) {
                        handleChangeRoleResult(data)
                    }
                    
                    override fun onError(module: String?, errCode: Int, errMsg: String?) {
                        if (!it.isDisposed) {
                            it.onError(ApiException(errCode, errMsg, "$module, up invite error, errCode: $errCode, " +
                                    "errMsg: $errMsg"))
                        }
                    }
                    
                    private fun handleChangeRoleResult(result: ILVChangeRoleRes?) {
                        // RxJava 2 does not allow null items in onNext, so a null success result
                        // is logged and turned into an error instead.
                        if (result == null) {
                            if (Logger.isLogEnabled()) {
                                Logger.getDefault().warn("up invite success, but result is null")
                            }
                            if (!it.isDisposed) it.onError(RuntimeException("up invite success, but result is null"))
                            return
                        }
                        
                        if (!it.isDisposed) {
                            // Exactly one item comes before completion, so callers can treat this
                            // stream like a Single.
                            it.onNext(result)
                            it.onComplete()
                        }
                    }
                })
        }
    }
    
    /**
     * Asks the SDK for the "Guest" role, using the same room check and the same null-result
     * handling as upToVideoMember.
     */
    fun downToNormalMember(): Observable<ILVChangeRoleRes> {
        return Observable.create<ILVChangeRoleRes> {
            // The role can only be changed inside a joined room
            if (!ILiveRoomManager.getInstance().isEnterRoom) {
                if (!it.isDisposed) {
                    it.onError(RuntimeException("You never join any room now!"))
                }
                return@create
            }
            
            ILVLiveManager.getInstance().downToNorMember("Guest",
                object : ILiveCallBack<ILVChangeRoleRes> {
                    override fun onSuccess(data: ILVChangeRoleRes?) {
                        handleChangeRoleResult(data)
                    }
                    
                    override fun onError(module: String?, errCode: Int, errMsg: String?) {
                        if (!it.isDisposed) {
                            it.onError(ApiException(errCode, errMsg, "$module, down to normal error, errCode: $errCode, " +
                                    "errMsg: $errMsg"))
                        }
                    }
                    
                    private fun handleChangeRoleResult(result: ILVChangeRoleRes?) {
                        if (result == null) {
                            if (Logger.isLogEnabled()) {
                                Logger.getDefault().warn("down to normal success, but result is null")
                            }
                            if (!it.isDisposed) it.onError(RuntimeException("down to normal success, but result is null"))
                            return
                        }
                        
                        if (!it.isDisposed) {
                            it.onNext(result)
                            it.onComplete()
                        }
                    }
                })
        }
    }
    
    /**
     * Toggles the camera synchronously at subscription and completes at once. No SDK callback is
     * awaited, so completion only means the call returned without throwing.
     */
    fun enableCamera(cameraId: Int, enable: Boolean): Completable {
        return Completable.create {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("Live enable camera $cameraId: $enable")
            }
            ILiveRoomManager.getInstance().enableCamera(cameraId, enable)
            it.onComplete()
        }
    }
    
    /**
     * Returns true only when the audio controller's micState equals 1; every other value reads as
     * false.
     */
    fun isMicEnabled(): Boolean {
        return ILiveSDK
            .getInstance()
            .avAudioCtrl
            .micState == 1
    }
    
    
    /**
     * Runs the SDK toggle when subscribed and emits the Int it returns; Single.fromCallable turns
     * a thrown exception into onError.
     */
    fun enableMic(enable: Boolean): Single<Int> {
        return Single.fromCallable {
            ILiveRoomManager.getInstance().enableMic(enable)
        }
    }
    
    /**
     * @param enable true, 设置为扬声器显示, 否则听筒显示
     */
    fun setAudioOutputMode(enable: Boolean): Single<Boolean> {
        // Maps the flag to output mode 1 or 0 for the audio controller and emits the Boolean the
        // SDK returns.
        return Single.fromCallable {
            if (enable) {
                ILiveSDK.getInstance().avAudioCtrl.setAudioOutputMode(1)
            } else {
                ILiveSDK.getInstance().avAudioCtrl.setAudioOutputMode(0)
            }
        }
    }
    
    /**
     * As an ObservableOnSubscribe, this runs createRoom each time an Observable built from it is
     * subscribed. On success it emits the room id it was given once and then completes.
     */
    class CreateRoomEmitter(
        private val roomId: Int,
        private val option: ILVLiveRoomOption
    )
        : ObservableOnSubscribe<Int> {
        
        override fun subscribe(emitter: ObservableEmitter<Int>) {
            ILVLiveManager.getInstance().createRoom(roomId, option,
                object : ILiveCallBack<Any> {
                    override fun onSuccess(data: Any?) {
                        if (!emitter.isDisposed) {
                            // The emitted id is the constructor's roomId; the SDK's success data
                            // is not read.
                            emitter.onNext(roomId)
                            emitter.onComplete()
                        }
                    }
                    
                    override fun onError(module: String?, errCode: Int, errMsg: String?) {
                        if (!emitter.isDisposed) {
                            emitter.onError(
                                ApiException(
                                    errCode,
                                    errMsg,
                                    "$module, create room fail, errCode: $errCode, errMsg: $errMsg"
                                )
                            )
                        }
                    }
                })
        }
        
        
    }
    
    /**
     * Has the same shape as CreateRoomEmitter but joins an existing room. The room id flows
     * downstream on success, so a chain can use it for the next step, such as a role change.
     */
    class JoinRoomEmitter(private val roomId: Int, private val option: ILVLiveRoomOption)
        : ObservableOnSubscribe<Int> {
        
        override fun subscribe(emitter: ObservableEmitter<Int>) {
            ILVLiveManager.getInstance().joinRoom(roomId, option,
                object : ILiveCallBack<Any> {
                    override fun onSuccess(data: Any?) {
                        if (!emitter.isDisposed) {
                            emitter.onNext(roomId)
                            emitter.onComplete()
                        }
                    }
                    
                    override fun onError(module: String?, errCode: Int, errMsg: String?) {
                        if (!emitter.isDisposed) {
                            // Here the context string is built the same way as in the other
                            // wrappers, for example "M, join room fail, errCode: 5, errMsg: "
                            // followed by the SDK message.
                            val e = ApiException(errCode,  errMsg,
                                "$module, join room fail, errCode: $errCode, errMsg: $errMsg")
                            emitter.onError(e)
                        }
                    }
                })
        }
    }
    
}
