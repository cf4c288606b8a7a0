/*
 * Loads a room's online users page by page for a ChatRoomContract.View2. loadRoomList takes the
 * cursor from the Pager and fetches users through the API. Each response goes to the
 * PagerConsumer, which updates that same Pager, and the user list is then passed to the view on
 * the main thread. The in-flight disposable doubles as the loading flag.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.auth.PagerConsumer
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder

/*
 * 房间在线用户列表
 * 加载，和加载更多
 */
class OnlineUserListPresenter(private val roomId: String, val view: ChatRoomContract.View2) : ChatRoomContract.Presenter {

    private val userListState = Pager()
    private val userListUpdater = PagerConsumer(userListState)
    /**
     * Non-null only while a request is running; doFinally sets it back to null.
     */
    private var disposable: Disposable? = null

    override fun start() {

    }

    override fun stop() {

    }

    override fun loadRoomList(refresh: Boolean) {
        // A second call during a request is ignored, so pages cannot overlap or arrive out of
        // order.
        if (isLoading()) {
            return
        }
        // Reset happens before the cursor is read, so a refresh asks for the first page.
        if (refresh) userListState.restart()
        val cursor = userListState.cursorIfPresent
        if (!userListState.canLoadMore()) {
            return
        }


        // doOnSuccess feeds the raw response to the PagerConsumer before map turns it into a list.
        disposable =
                roomApi.getChatroomUsers(roomId, cursor).singleOrError()
                        .doOnSuccess { userListUpdater.accept(it) }
                        .map {
                            val list = it.data
                            // Null data becomes an empty list, so the view is still told the load
                            // finished.
                            if (list == null) {
                                ArrayList<User>()
                            } else {
                                // Each user's isRefreshed is set to whether chatPresenter.isAdmin
                                // reports that id.
                                list.forEach { user ->
                                    user.isRefreshed = chatPresenter.isAdmin(user.id)
                                }
                                list.toMutableList()
                            }
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally { disposable = null }
                        .subscribeBy(onError = {
                            var err = it
                            if (err !is ApiException && err is Exception) {
                                // Only plain Exceptions are wrapped; an existing ApiException, or
                                // a Throwable that is not an Exception, reaches the view
                                // unchanged.
                                val apiError = ApiError.fromException(err)
                                if (apiError != null) {
                                    err = ApiException(apiError, err)
                                }
                            }
                            view.onError(true, err)
                        }, onSuccess = {
                    view.showRoomList(it, refresh)
                    view.onError(false, null)
                }, onStart = {
                    view.onLoadStart()
                })
    }

    override fun isLoading(): Boolean {
        // For example, null gives null, which is not false, so idle reads as not loading.
        return disposable?.isDisposed == false
    }

    private val roomApi = AppComponentHolder.appc.getApi()
    /**
     * Must be assigned before a response with data arrives, or the map step throws and the view
     * gets onError.
     */
    lateinit var chatPresenter: ChatRoomContract.ChatPresenter
}
