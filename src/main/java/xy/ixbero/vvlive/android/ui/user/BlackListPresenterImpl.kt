/*
 * Sends blacklist add and remove requests through the app API and reports each outcome back to its
 * view on the main thread. Constructing the presenter hands it to the view, so the view holds its
 * presenter before any request is made. Both operations take the same path: subscribe to the
 * returned completable, convert failures into ApiException where possible, then call the view's
 * matching show…Error method. A null error in that call means the request succeeded.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.lifecycle.OnceStartable
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.service.AppComponentHolder

class BlackListPresenterImpl(val view: BlackListContract.BlacklistView) : OnceStartable(), BlackListContract.BlacklistPresenter {
    private val api = AppComponentHolder.appc.getApi()

    init {
        view.accept(this)
    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    override fun addBlackList(id: String) {
        val completable = api.addToBlacklist(id)
                .observeOn(AndroidSchedulers.mainThread())
        // Only exceptions that are not already ApiException are wrapped, and only when
        // ApiError.fromException recognizes them. Any other failure, including a Throwable that is
        // not an Exception, reaches the view unchanged.
        completable.subscribeBy(onError = { throwable ->
            var exception = throwable
            if (exception !is ApiException && exception is Exception) {
                val apiError = ApiError.fromException(exception)
                if (apiError != null) {
                    exception = ApiException(apiError, exception)
                }
            }
            view.showAddError(id, exception)
        }, onComplete = {
            view.showAddError(id, null)
        })
    }

    override fun removeBlackList(id: String) {
        val completable = api.removeFromBlacklist(id)
                .observeOn(AndroidSchedulers.mainThread())
        completable.subscribeBy(onError = { throwable ->
            var exception = throwable
            if (exception !is ApiException && exception is Exception) {
                val apiError = ApiError.fromException(exception)
                if (apiError != null) {
                    exception = ApiException(apiError, exception)
                }
            }
            view.showRemoveError(id, exception)
        }, onComplete = {
            view.showRemoveError(id, null)
        })
    }
}
