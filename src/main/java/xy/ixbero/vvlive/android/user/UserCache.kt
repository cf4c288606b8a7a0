/*
 * Resolves user profiles through layers: the signed-in user from UserManager, then an in-memory
 * cache, then a persisted key-value entry that expires after three days, and last the network API.
 * Network results are written back to the persisted store with a new expiry. The mic and room ids
 * of each user are kept in a separate in-memory cache so that restoreExtra can copy them back onto
 * another User instance. fetchUser skips all cache reads, goes to the network, updates both caches
 * and posts the result on RxBus.
 */
package xy.ixbero.vvlive.android.user

import app.json.JsonUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import xy.ixbero.android.cache.ExpiringCache
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.db.CacheException
import xy.ixbero.vvlive.android.db.KeyValueStore
import xy.ixbero.vvlive.android.model.UserHolder
import xy.ixbero.vvlive.android.model2.RoomInfo
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder

object UserCache {

    /**
     * Stored as an absolute expiry time in each persisted entry's int1: an entry written at time T
     * expires at T + 259,200,000 ms.
     */
    private val expiryMillis = TimeUnit.DAYS.toMillis(3L)

    private val api = AppComponentHolder.appc.getApi()
    private val memoryCache = ExpiringCache<String, User>(16)

    private val extraCache = ExpiringCache<String, RoomInfo>(32)

    fun loadUser(userId: String): Observable<User> {
        val currentUser = UserManager.instance.user
        // The signed-in user is always served from UserManager and never from these caches; with
        // no signed-in user the comparison is against null, which a non-null userId never equals.
        if (userId == currentUser?.id) {
            return Observable.just(UserManager.instance.user)
        }
        val fromMemory = memoryCache.get(userId)
        if (fromMemory != null) {
            // A memory hit is marked loaded the same way as a user parsed from the persisted
            // store.
            fromMemory.isLoaded = true
            return Observable.just(fromMemory)
        }
        val cacheKey = cacheKey(userId)
        // int1 holds the expiry time, so an entry whose int1 is earlier than now is rejected by
        // throwing CacheException, which sends control to the network fallback below.
        return KeyValueStore.getEntry(cacheKey).map { result ->
            if (result.int1 < System.currentTimeMillis()) {
                val calendar = Calendar.getInstance()
                calendar.time = Date(result.int1)
                throw CacheException("$cacheKey is out date. ${formatDate(calendar)}", null)
            }
            val user = JsonUtils.fromJson(result.value, User::class.java)
            user.isLoaded = true
            memoryCache.put(userId, user)
            if (Logger.isLogEnabled()) {
                Logger.getDefault().info("load user:${userId} from cache")
            }
            user
        }.onErrorResumeNext(Function<Throwable, Single<User>> {
            if (it is CacheException && Logger.isLogEnabled()) {
                Logger.getDefault().debug(it.message?.toString())
            }
            // singleOrError turns the API stream into a Single, which errors unless exactly one
            // user arrives; the fetched user is persisted and its room info cached, but it is not
            // put into memoryCache here.
            api.getUserInfo(userId).singleOrError().doOnSuccess { user ->
                val entry = KeyValueStore.Entry()
                entry.int1 = System.currentTimeMillis() + expiryMillis
                val observer = KeyValueStore.put(cacheKey, user, entry)
                // Subscribing is what starts the write; its result is ignored.
                observer.subscribeBy { }
                cacheExtra(user)
            }
        }).toObservable()
    }

    fun fetchUser(userId: String): Observable<User> {
        val currentUser = UserManager.instance.user
        // For the signed-in user the refresh goes through UserManager, which saves under its own
        // key instead of this cache.
        return if (userId == currentUser?.id) {
            UserManager.instance.refreshUser()
        } else
            api.getUserInfo(userId)
                    .doOnNext { user ->
                        UserCache.cacheUser(user)
                        UserCache.cacheExtra(user)
                        RxBus.instance.post(UserHolder(user))
                    }
    }

    fun cacheUser(user: User) {
        val userId = user.id
        // Writes to memory and to the persisted store, using the same three-day expiry that
        // loadUser checks.
        memoryCache.put(userId, user)
        val entry = KeyValueStore.Entry()
        entry.int1 = System.currentTimeMillis() + expiryMillis
        val observable = KeyValueStore.put(cacheKey(userId), user, entry)
        observable.subscribeBy { }
    }


    fun clearMemoryCache() {
        // Only memory is cleared; persisted entries stay, so the next loadUser can still read them
        // from the store.
        memoryCache.clear()
    }

    fun cacheExtra(user: User) {
        val userId = user.id
        val extra = RoomInfo()
        extra.micId = user.micId
        extra.roomId = user.roomId
        extraCache.put(userId, extra)
    }

    /**
     * Returns the cached RoomInfo even when user is null; the ids are copied only when both are
     * present.
     */
    fun restoreExtra(userId: String, user: User?): RoomInfo? {
        val extra = extraCache.get(userId)
        if (extra != null && user != null) {
            user.micId = extra.micId
            user.roomId = extra.roomId
        }
        return extra
    }

    private fun cacheKey(userId: String): String {
        return "tmp_u_" + userId
    }

    private fun formatDate(calendar: Calendar): String {
        // Calendar.MONTH is zero-based, hence the +1; fields are not zero-padded, so day 5 of the
        // third month gives year-3-5.
        return StringBuilder(12)
                .append(calendar[Calendar.YEAR])
                .append('-')
                .append(calendar[Calendar.MONTH] + 1)
                .append('-')
                .append(calendar[Calendar.DAY_OF_MONTH])
                .toString()
    }
}
