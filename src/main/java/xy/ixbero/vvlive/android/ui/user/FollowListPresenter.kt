/*
 * Loads the followed-users list from the API, converts each UserProfile to a User, and delivers
 * the result to the view on the main thread. On success it calls showUsers and then onError(false,
 * null) to end the loading state. On failure it reports onError(true, error). start and stop do
 * nothing.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.model2.UserProfile
import xy.ixbero.vvlive.android.service.AppComponentHolder

class FollowListPresenter(val view: UserListContract.UserListView) : UserListContract.UserListPresenter {

    private val api = AppComponentHolder.appc.getApi()

    override fun load() {
        val single = api.getFollowList()
                .compose(view.createConsumer())
                .map(UserListMapper)
                .observeOn(AndroidSchedulers.mainThread())
        single.subscribeBy({
            view.onLoadStart()
        }, { e ->
            var error = e
            // Only Exceptions that ApiError.fromException recognizes are wrapped into
            // ApiException, which lets the view show an errcode. Other throwables pass through
            // unchanged.
            if (error !is ApiException && error is Exception) {
                val apiError = ApiError.fromException(error)
                if (apiError != null) {
                    error = ApiException(apiError, error)
                }
            }
            view.onError(true, error)
        }) { users ->
            view.showUsers(users)
            view.onError(false, null)
        }
    }

    override fun start() {

    }

    override fun stop() {

    }

    object UserListMapper : Function<List<UserProfile>, List<User>> {
        /**
         * The output keeps the input order, and an empty input gives an empty list.
         */
        override fun apply(list: List<UserProfile>): List<User> {
            return list.map {
                it.toUser()
            }.toMutableList()
        }
    }
}
