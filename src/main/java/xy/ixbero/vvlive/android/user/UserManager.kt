/*
 * Holds the signed-in user in a lazily created singleton. When a token is stored, construction
 * reads the persisted "user_info" record and waits for the read to finish, so user is filled
 * before instance returns. saveUser and refreshUser keep the stored record in step with the
 * in-memory one, and logout clears the record, the token and a check timestamp. The class also
 * works out the user's role in a ServiceOrder and, on a background scheduler, exchanges the token
 * once its refresh time has passed.
 */
package xy.ixbero.vvlive.android.user

import app.json.JsonUtils
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.db.KeyValueStore
import xy.ixbero.vvlive.android.model.SelfUserState
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.account.TokenBase
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.prefs.AccountPrefs
import xy.ixbero.vvlive.android.prefs.ConfPrefs
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.CountingDisposable

class UserManager private constructor() {

    companion object {

        private var current: UserManager? = null

        /**
         * The constructor is private, so this getter is the only way to get an instance; it is
         * built on first access.
         */
        val instance: UserManager
            get() {
                if (currentInstance() == null) {
                    setInstance(UserManager())
                }
                return currentInstance()!!
            }

        private fun setInstance(userManager: UserManager) {
            current = userManager
        }

        private fun currentInstance(): UserManager? {
            return current
        }
    }

    /**
     * Written only by the constructor's load, saveUser and logout.
     */
    var user: User? = null
        private set

    init {
        val token = AccountPrefs.getInstance().token
        if (!token.isNullOrEmpty()) {
            // The counter is raised to 1 before subscribing, and it drops back to 0 on either
            // success or error, so awaitValue(0) below waits for the read to settle either way.
            val disposable = CountingDisposable()
            disposable.incrementAndGet()
            val observable = KeyValueStore.getValue("user_info")
                    .map { JsonUtils.fromJson(it, User::class.java) }
            observable.subscribeBy(onError = { disposable.decrementAndGet() }) { cached ->
                cached.isLoaded = true
                user = cached
                disposable.decrementAndGet()
            }
            // blocks until the stored user has been loaded or failed
            disposable.awaitValue(0)
        }
    }

    /**
     * Property initializers and init blocks run in source order, so api is still unset while init
     * runs; init does not use it.
     */
    private val api: ApiService = AppComponentHolder.appc.getApi()

    fun isLoggedIn(): Boolean {
        // Depends only on the stored token, not on whether a user object is loaded; hasUser checks
        // that.
        return !AccountPrefs.getInstance().token.isNullOrEmpty()
    }

    fun isCurrentUser(user: User?): Boolean {
        val current = this.user
        return user != null && user == current
    }

    fun isCurrentUserId(userId: String): Boolean {
        // Rejecting an empty id first keeps it from matching a user whose id is empty.
        if (userId.isEmpty()) return false
        return user?.id == userId
    }

    fun saveUser(user: User) {
        // The in-memory user changes at once, while the persisted write completes asynchronously.
        this.user = user
        KeyValueStore.put("user_info", user).subscribeBy {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("user info saved")
            }
        }
    }

    fun hasUser(): Boolean {
        val current = user
        return current != null && !current.id.isNullOrEmpty()
    }

    fun logout() {
        user = null
        AccountPrefs.getInstance().token = null
        ConfPrefs.getInstance().lastChkAct = 0L
        val observer = KeyValueStore.delete("user_info")
        observer.subscribe {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("login out and delete myself info")
            }
        }
    }

    fun refreshUser(): Observable<User> {
        return api.getMyUserInfo()
                .doOnNext { user ->
                    this@UserManager.saveUser(user)
                    RxBus.instance.post(SelfUserState(user))
                }
    }

    fun getRole(order: ServiceOrder): Role {
        val userId = user?.id
        // Branches are tested in order, so a user who is both server and customer gets Liver; a
        // null id also matches a branch whose id is null.
        return when (userId) {
            order.server?.id -> Role.Liver
            order.customer?.id -> Role.Guest
            else -> Role.None
        }
    }

    //检查是否需要重新申请服务端密钥
    fun refreshExchangeKey() {
        // Returns false when no token exists; otherwise an exchange is due once the current time
        // passes tokenRefreshTime.
        val observer = Observable.fromCallable(Callable {
            val prefs = AccountPrefs.getInstance()
            if (prefs.token.isNullOrEmpty()) return@Callable false
            System.currentTimeMillis() > prefs.tokenRefreshTime
        }).subscribeOn(Schedulers.computation()).flatMap(Function { should: Boolean ->
            if (should) {
                // When no exchange is due, the empty Observable completes without emitting, so
                // nothing is saved.
                api.exchangeToken().doOnNext { key ->
                    ApiRequest().saveToken(key.token)
                }
            } else {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().info("no need exchange")
                }
                Observable.empty<TokenBase>()
            }
        })
        // The no-op subscriber is what starts the check.
        observer.subscribeBy { }
    }
}
