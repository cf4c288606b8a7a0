/*
 * Keeps the IM session logged in for the account whose token is saved. start subscribes to flag
 * events on RxBus and registers the IM status listener, then calls relogin. relogin fetches the
 * user's info and then the user's signature through the API, and logs into LiveRoomController on
 * the main thread. On success, retries stop, the user is saved and broadcast, and a fixed group is
 * joined. On failure, ReLoginTask is posted to the main handler with a growing delay, and the
 * callbacks coordinate through the primary disposable, logoutPending and qcLoggedIn.
 */
package xy.ixbero.vvlive.android.service

import android.os.Handler
import android.os.Looper
import com.tencent.TIMConversationType
import com.tencent.TIMManager
import com.tencent.TIMUserStatusListener
import com.tencent.ilivesdk.core.ILiveLoginManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import retrofit2.HttpException
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.im.ChatManager
import xy.ixbero.android.im.LiveRoomController
import xy.ixbero.android.push.PushAccountManager
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.model.FlagHolder
import xy.ixbero.vvlive.android.model.EnabledFlagHolder as FlagHolderX
import xy.ixbero.vvlive.android.model.MySelfHolder as LoginSuccessEvent
import xy.ixbero.vvlive.android.model.SelfUserState
import xy.ixbero.vvlive.android.model.StringHolder
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.message.UserSign
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.ui.chating.ChatRoomManager
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.util.ErrorCodeException as UtilApiException

/**
 * 连接管理类 方便管理avLive的各种连接, 如ConnectionManager只有一个, 它需要覆盖到各个环节
 */
object ConnectionManager : Startable {

    private val userHolder: User = User()
    /**
     * Starts as an empty placeholder. SelfSignMapper replaces it with the fetched user, so
     * UserFromSignMapper can put the signature on that same object.
     */
    private var currentUser: User = userHolder

    private val qcApi: ApiService = AppComponentHolder.appc.getApi()
    private val statusListener: QcUserStatusListener by lazy { QcUserStatusListener() }

    /**
     * primary holds the login chain in flight and also acts as relogin's busy flag. secondary
     * holds the bus subscription.
     */
    private val disposables = DisposableHolder()
    private val handler = Handler(Looper.getMainLooper())

    private val reLoginTask = ReLoginTask()

    /**
     * Set after a successful IM login, so the next relogin logs the old session out before
     * starting a new one.
     */
    private var logoutPending = false

    override fun stop() {
       disposables.disposeAll()
    }

    override fun start() {
        // Disposes the previous subscriptions so a repeated start does not leave duplicate bus
        // listeners or a stale login chain.
        stop()

        // Only FlagHolder and EnabledFlagHolder events pass the filter. They are delivered on the
        // main thread, so ReLoginEventAction runs there.
        val loginObservable = RxBus.instance.observe().filter(ReLoginEventFilter).observeOn(AndroidSchedulers.mainThread())
        disposables.secondary = loginObservable.subscribeBy(onNext = ReLoginEventAction)

        registerStatusListener()
        // With no saved token, no login is started at launch.
        if (!AccountPrefs.getInstance().token.isNullOrEmpty()) {
            relogin()
        }
    }

    fun registerStatusListener() {
        ILiveLoginManager.getInstance().setUserStatusListener(statusListener)
    }

    /**
     * 获取用户信息和签名后重新登录 IM
     */
    fun relogin() {
        val primaryDisposable = disposables.primary

        // While a login chain is still running, the call does nothing, so bus events, signature
        // expiry and the retry timer cannot start logins that overlap. ClearDisposableAction frees
        // the slot when the chain ends.
        if (primaryDisposable == null || primaryDisposable.isDisposed) {
            if (logoutPending) {
                logout()
            }
            logoutPending = false

            // Cancels any pending retry. The failure handlers post a new one if needed.
            rescheduleRelogin(true)

            // The token may have been cleared since start. In that case backoff is reset and no
            // retry is scheduled.
            if (!hasSavedUser()) {
                reLoginTask.resetAttempts()
                if (Logger.isLogEnabled()) Logger.getDefault().debug("user never logined")
                return
            }

            val loginObservable = qcApi.getMyUserInfo()        // 获得用户基本信息
                    .flatMap(SelfSignMapper)            // 查询用户的sign
                    .map(UserFromSignMapper)            // 设置user的sign到user
                    .observeOn(AndroidSchedulers.mainThread())
                     // 切换到主线程调用
                    .doFinally(ClearDisposableAction)

            disposables.primary = loginObservable.subscribeBy(onError = LoginErrorHandler, onNext = UserLoginAction)
        }
    }

    /**
     * true only removes a pending ReLoginTask. false replaces it with one posted after nextDelay,
     * so this method leaves at most one retry queued.
     */
    private fun rescheduleRelogin(cancelOnly: Boolean) {
        handler.removeCallbacks(reLoginTask)
        if (!cancelOnly) {
            handler.postDelayed(reLoginTask, reLoginTask.nextDelay)
        }
    }

    private fun joinBigGroup() {
        ChatManager.joinGroup("@TGS#bTBBDP7EY")
                .subscribeBy(onError = LoginErrorLogAction, onNext = BigGroupJoinAction)
    }

    fun logout() {
        // Cleared before the asynchronous controller logout, so a later enabled EnabledFlagHolder
        // event triggers relogin again.
        qcLoggedIn = false
        LiveRoomController.qcLogout()
                .subscribeBy(onComplete = LogoutDoneAction)
        PushAccountManager.unbindAccount()
    }

    private var qcLoggedIn = false

    fun hasSavedUser(): Boolean {
        val ts = AccountPrefs.getInstance().token
        return !ts.isNullOrEmpty()
    }

    /**
     * Counts retries and runs relogin each time. After more than 1024 runs it returns without
     * doing anything until resetAttempts is called.
     */
    private class ReLoginTask : Runnable {
        private var attempts = 0

        private val retryDelays = longArrayOf(
                TimeUnit.SECONDS.toMillis(10),
                TimeUnit.SECONDS.toMillis(30),
                TimeUnit.MINUTES.toMillis(1),
                TimeUnit.MINUTES.toMillis(2),
                TimeUnit.MINUTES.toMillis(6))

        override fun run() {
            attempts++
            if (attempts > 1024) {
                // we'll reset attempts when login succeeded
                return
            }
            if (Logger.isLogEnabled()) Logger.getDefault().debug("ReLogin qc")
            relogin()
        }

        fun resetAttempts() {
            attempts = 0
        }

        val nextDelay: Long
            get() {
                // Clamps the index to the last entry. Attempts 0 gives 10 s, 1 gives 30 s, and 4
                // or more all give 6 minutes. run increments attempts before relogin, so each
                // successive failure waits longer.
                val actualAttempts = if (attempts < retryDelays.size) attempts else retryDelays.size - 1

                return retryDelays[actualAttempts]
            }
    }

    /**
     * Logs only UtilApiException failures, using their desc. Any other error is ignored.
     */
    private object LoginErrorLogAction : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            if (Logger.isLogEnabled() && e is UtilApiException) {
                if (Logger.isLogEnabled()) Logger.getDefault().warn(e.desc)
            }
        }
    }

    private object LoginErrorHandler : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            var errorHandling = e

            // Wraps other exceptions in ApiException when ApiError.fromException recognizes them.
            // The wrapped value is used only in the log line.
            if (e !is ApiException && e is Exception) {
                val error = ApiError.fromException(e)
                if (error != null) {
                    errorHandling = ApiException(error, e)
                }
            }

            if (Logger.isLogEnabled()) Logger.getDefault().debug("get Login Live error $errorHandling")
            // A 401 from the server is not retried. Any other failure schedules another attempt.
            if (!(e is HttpException && e.code() == 401)) {
                rescheduleRelogin(false)
            }
        }
    }

    /**
     * Runs on completion, error or disposal, which lets relogin start a new chain.
     */
    private object ClearDisposableAction : Action {
        override fun run() {
            disposables.primary = null
        }
    }

    private object SelfSignMapper : Function<User, Observable<UserSign>> {
        /**
         * Stores the fetched user before requesting the signature, because the next step receives
         * only the UserSign.
         */
        override fun apply(qcUser: User): Observable<UserSign> {
            currentUser = qcUser
            return qcApi.getUserSig()
        }
    }

    private object UserFromSignMapper : Function<UserSign, User> {
        override fun apply(qcSign: UserSign): User {
            val qcUser = currentUser
            qcUser.sign = qcSign.userSig
            return qcUser
        }
    }

    private object UserLoginAction : (User) -> Unit {
        /**
         * Push is bound to the user id right away, without waiting for the IM login result.
         */
        override fun invoke(qcUser: User) {
            LiveRoomController.qcLogin(qcUser.id, qcUser.sign)
                    .subscribeBy(onError = LoginFailureAction, onComplete = LoginCompleteAction(qcUser))
            PushAccountManager.setUserId(qcUser.id)
        }

        /**
         * An IM login failure is retried with the same backoff as an API failure.
         */
        object LoginFailureAction : (Throwable) -> Unit {
            override fun invoke(e: Throwable) {
                rescheduleRelogin(false)
            }
        }

        class LoginCompleteAction internal constructor(private val qcUser: User) : () -> Unit {
            override fun invoke() {
                logoutPending = true
                qcLoggedIn = true

                // Stops the timer and resets backoff, so a later failure starts again at the 10 s
                // delay.
                rescheduleRelogin(true)
                reLoginTask.resetAttempts()
                RxBus.instance.post(LoginSuccessEvent(qcUser))
                UserManager.instance.saveUser(qcUser)

                // Chat room state is cleared before the fixed group is joined for the new session.
                ChatRoomManager.clearRoom()
                RxBus.instance.post(SelfUserState(qcUser))
                joinBigGroup()
            }
        }
    }

    private object ReLoginEventFilter : Predicate<Any> {
        @Throws(Exception::class)
        override fun test(o: Any): Boolean {
            return o is FlagHolder || o is FlagHolderX
        }
    }

    private object ReLoginEventAction : (Any) -> Unit {
        /**
         * A plain FlagHolder always triggers relogin. An EnabledFlagHolder is skipped only when it
         * is enabled and the session is already logged in. For example, enabled=true with
         * qcLoggedIn=false still relogs.
         */
        override fun invoke(o: Any) {
            if (o !is FlagHolderX ||
                    !o.enabled ||
                    !qcLoggedIn) {
                relogin()
            }
        }
    }

    private object BigGroupJoinAction : (String) -> Unit {
        override fun invoke(it: String) {
            // Turns off local storage for the group joined in joinBigGroup. getConversation may
            // return null, which the safe call skips.
            TIMManager.getInstance()
                    .getConversation(TIMConversationType.Group, "@TGS#bTBBDP7EY")
                    ?.disableStorage()
            if (Logger.isLogEnabled()) Logger.getDefault().debug("join in big group")
        }
    }

    private object LogoutDoneAction : () -> Unit {
        override fun invoke() {
            if (Logger.isLogEnabled()) Logger.getDefault().info("Login out!! Done")
        }
    }

    private class DisposableHolder {
        var primary: Disposable? = null
        var secondary: Disposable? = null
        fun disposeAll() {
            primary?.dispose()
            secondary?.dispose()
        }

    }

    /**
     * Handles callbacks from both listener interfaces. The coded variant sends 8050 to the
     * forced-offline path and 8051 to the signature-expiry path, and ignores every other code.
     */
    private class QcUserStatusListener : TIMUserStatusListener, ILiveLoginManager.TILVBStatusListener {

        override fun onForceOffline() {
            if (Logger.isLogEnabled()) Logger.getDefault().warn("被踢下线了")
            // Ends both the IM session and the app account, then shows a notification and posts a
            // route string on the bus.
            logout()
            UserManager.instance.logout()

            with(ImNotifier) {
                showNotification("您账号在其它设备登录", title = "账号已被踢下线", message = "您账号在其它设备登录, 本设备已离线")
                RxBus.instance.post(StringHolder("qc://im/offline/force"))
            }
        }

        override fun onUserSigExpired() {
            if (Logger.isLogEnabled()) Logger.getDefault().debug("IM sign expired.")
            // relogin requests a fresh signature from the API before logging in again.
            relogin()
        }

        override fun onForceOffline(code: Int, message: String?) {
            when (code) {
                8050 -> onForceOffline()
                8051 -> onUserSigExpired()
            }
        }
    }
}
