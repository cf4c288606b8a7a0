/*
 * Presents a user's profile: it loads the user, then their talents, chatroom effect and image
 * posts, and follows or unfollows in response to UserStatus bus events. loadUserInfo must run
 * first, since it sets the lateinit userId and isSelf that start's filter and every loader read.
 * setLoading is the entry point: its success handler stores the user and starts the other loaders.
 * The Disposable fields keep at most one talent request and one follow request in flight.
 */
package xy.ixbero.vvlive.android.ui.user.info

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.model.UserHolder
import xy.ixbero.vvlive.android.model.UserStatus
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.TalentSwitchHelper
import xy.ixbero.vvlive.android.user.UserCache
import xy.ixbero.vvlive.android.user.UserManager

class UserInfoPresenter(val view: UserInfoContract.UserInfoView) : UserInfoContract.UserInfoPresenter {

    /**
     * Set only by loadUserInfo; any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var userId: String
    private var isSelf: Boolean = false
    private var user: User? = null
    /**
     * Non-null only while a talent request runs; doFinally clears it so a failed load can be
     * retried.
     */
    private var loadingTalent: Disposable? = null
    /**
     * Set only on success, so talents are fetched at most once per presenter after one succeeds.
     */
    private var talentLoaded: Boolean = false
    private var eventSubscription: Disposable? = null
    private var followSubscription: Disposable? = null
    private val api = AppComponentHolder.appc.getApi()
    private val flowHelper = TalentSwitchHelper()
    /**
     * Upper bound on the posts filterFlows keeps, and the initial capacity of its list.
     */
    private val maxFlowCount: Int = 4

    override fun start() {
        // Bound until destroy; stop can dispose it sooner.
        eventSubscription = RxBus.instance
            .observeOfType(UserStatus::class.java)
            .compose(view.createConsumer())
            .filter { it.user.id == userId }
            .subscribeBy { toggleFollow(it.user.id, it.enabled) }
    }

    override fun stop() {
        eventSubscription?.let {
            it.dispose()
            eventSubscription = null
        }
    }

    override fun loadUserInfo(userId: String) {
        this.userId = userId
        val currentUser = UserManager.instance.user
        isSelf = currentUser?.id == userId
    }

    override fun setLoading(loading: Boolean) {
        // For the own profile, a known user with loading=false is re-emitted at once and marked
        // isLoaded; otherwise refreshUser fetches it. Other users come from UserCache: fetchUser
        // when loading, loadUser when not.
        val single = if (isSelf) {
            val currentUser = UserManager.instance.user
            if (loading || currentUser == null) {
                UserManager.instance.refreshUser()
            } else {
                currentUser.isLoaded = true
                Observable.just(currentUser)
            }
        } else {
            if (loading) {
                UserCache.fetchUser(userId)
            } else {
                UserCache.loadUser(userId)
            }
        }.compose(view.createConsumer())
            .observeOn(AndroidSchedulers.mainThread())

        single.subscribeBy(onError = {
            val e = if (it is ApiException || it !is Exception) {
                it
            } else {
                ApiError.fromException(it)?.let { err -> ApiException(err, it) } ?: it
            }
            view.onError(true, e)
        }, onStart = {
            view.onLoadStart()
        }) {
            user = it
            view.showUser(it)
            // Talents are skipped for a user already marked loaded; the refresh at the end fetches
            // again.
            if (!it.isLoaded) {
                loadTalents()
            }
            loadRoomInfo()
            loadFlowList()
            view.onError(false, null)

            // refresh info
            if (it.isLoaded) {
                // Starts a second pass with loading=true. For example, a cached own-profile user
                // shows immediately, then refreshUser supplies fresh data.
                setLoading(true)
            }
        }
    }

    fun loadTalents() {
        if (flowHelper.isTalentOn) {
            if ((loadingTalent == null || loadingTalent?.isDisposed == true) && !talentLoaded) {
                // doOnSuccess attaches the presenter's current user to each talent before the list
                // reaches the view.
                loadingTalent = api.getUserServices(userId).singleOrError()
                    .doOnSuccess { user?.let { s -> it.forEach { t -> t.user = s } } }
                    .toObservable()
                    .compose(view.createConsumer())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { loadingTalent = null }
                    .subscribeBy(onError = {
                        val e = if (it is ApiException || it !is Exception) {
                            it
                        } else {
                            ApiError.fromException(it)?.let { err -> ApiException(err, it) } ?: it
                        }
                        view.onError(true, e)
                    }, onStart = {
                        view.onLoadStart()
                    }) {
                        talentLoaded = true
                        view.showTalents(it)
                        view.onError(false, null)
                    }
            }
        }
    }

    fun toggleFollow(userId: String, like: Boolean) {
        // Disposes any pending follow or unfollow so that only the latest toggle completes.
        if (followSubscription != null && followSubscription?.isDisposed == false) {
            followSubscription?.dispose()
            followSubscription = null
        }
        followSubscription = (if (like) api.followUser(userId) else api.unfollowUser(userId))
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { followSubscription = null }
            .subscribeBy(onError = {
                val e = if (it is ApiException || it !is Exception) {
                    it
                } else {
                    ApiError.fromException(it)?.let { err -> ApiException(err, it) } ?: it
                }
                if (e is ApiException && e.error.errcode == 400702) {
                    ErrorMessages.showUnblockDialog((view as? LazyFragment)?.context)
                }
            }, onComplete = {
                user?.let {
                    // Caches and broadcasts the presenter's profile user, not a user looked up by
                    // the userId argument.
                    UserCache.cacheUser(it)
                    RxBus.instance.post(UserHolder(it))
                }
            })
    }

    fun loadRoomInfo() {
        api.getUserChatroom(userId)
            .compose(view.createConsumer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
                view.showVoiceEffect(it)
            }
    }

    fun loadFlowList() {
        // Posts load only when flowHelper.isAlwaysOn is true; null data becomes an empty list, and
        // an empty result never reaches the view.
        if (flowHelper.isAlwaysOn) {
            api.getPostList("people", null, -1, 12, null, id = userId)
            .compose(view.createConsumer())
            .map { (it.data ?: emptyList()).let { l -> if (l.isNotEmpty()) filterFlows(l) else l } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
                if (it.isNotEmpty()) {
                    view.showSkills(it)
                }
            }
        }
    }

    // Keeps up to maxFlowCount posts that have images; falls back to the first post.
    private fun filterFlows(posts: List<Post>): List<Post> {
        // Example: image counts [0,2,0,1,3,1,5] keep the posts with 2, 1, 3 and 1 images, then
        // stop at four.
        var imageCount = 0
        val list = ArrayList<Post>(maxFlowCount)
        for (post in posts) {
            // prepareMedia runs before imageCount is read, and only on posts visited before the
            // break.
            post.prepareMedia()
            if (post.imageCount > 0) {
                list.add(post)
                imageCount++
            }
            if (imageCount >= maxFlowCount) {
                break
            }
        }
        if (list.isEmpty()) {
            // posts is never empty here because loadFlowList only calls this with a non-empty
            // list. So [0,0] image counts return just the first post.
            list.add(posts[0])
        }
        return list
    }
}
