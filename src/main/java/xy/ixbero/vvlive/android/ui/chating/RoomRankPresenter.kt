/*
 * Loads a room's ranking lists for a RoomContributionView, choosing between the contribution list
 * and the charm rank list each time more data is requested. Both loads run the API call on the io
 * scheduler, deliver on the main thread and share one disposable, so while either request is in
 * flight neither load starts another. Results reach the view as onDataLoaded followed by clearing
 * its error. Failures reach it through onError, wrapped as ApiException when ApiError recognises
 * them.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.service.AppComponentHolder

class RoomRankPresenter(private val roomId: String, val view: RoomContributionContract.RoomContributionView) : RoomContributionContract.RoomContributionPresenter {
    override fun start() {

    }

    override fun stop() {

    }

    private val api: ApiService = AppComponentHolder.appc.getApi()
    /**
     * Holds the in-flight request of either load; doFinally clears it, which is what lets
     * isLoading fall back to false after success or failure.
     */
    private var disposable: Disposable? = null
        private set(value) {
            field = value
        }

    override fun onLoadMore() {
        // The view's loading flag picks the list: true requests the contribution list, false the
        // charm rank list.
        if (view.isLoading()) {
            loadContributionList()
        } else {
            loadCharmRankList()
        }
    }

    fun loadContributionList() {
        // Skips the call while any request is pending, so repeated calls do not stack requests.
        if (!isLoading) {
            disposable = api.getContributionList(roomId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        disposable = null
                    }
                    .subscribeBy({
                        // The subscription only signals onLoadStart. Data and the error reset
                        // arrive through onNext.
                        view.onLoadStart()
                    }, {
                        // Wrap exceptions that map to a known API error
                        var error = it
                        // Only Exceptions are looked up; other Throwables, existing ApiExceptions
                        // and exceptions for which fromException returns null pass to the view
                        // unchanged.
                        if (error !is ApiException && error is Exception) {
                            val apiError = ApiError.fromException(error)
                            if (apiError != null) {
                                error = ApiException(apiError, error)
                            }
                        }
                        view.onError(true, error)
                    }, onNext = {
                        view.onDataLoaded(it, true)
                        view.onError(false, null)
                    })
        }
    }

    fun loadCharmRankList() {
        if (!isLoading) {
            disposable = api.getCharmrankList(roomId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        disposable = null
                    }
                    .subscribeBy({
                        view.onLoadStart()
                    }, {
                        // Wrap exceptions that map to a known API error
                        var error = it
                        if (error !is ApiException && error is Exception) {
                            val apiError = ApiError.fromException(error)
                            if (apiError != null) {
                                error = ApiException(apiError, error)
                            }
                        }
                        view.onError(true, error)
                    }, onNext = {
                        view.onDataLoaded(it, true)
                        view.onError(false, null)
                    })
        }
    }

    /**
     * True only while a subscription exists and is not yet disposed; a null disposable gives
     * false.
     */
    val isLoading get() = disposable?.isDisposed == false
}
