/*
 * Loads a talent's service comments from the API page by page and hands each page to the view. The
 * Pager keeps the cursor and page count between calls. The single live request is held in
 * disposable: isLoading reads it, and stop or a refresh disposes it.
 */
package xy.ixbero.vvlive.android.ui.talent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.model2.Comment

class TalentListPresenter(
        val view: TalentListContract.View2,
        private val talentId: String
) : TalentListContract.Presenter {
    lateinit var api: ApiService

    private var disposable: Disposable? = null

    private val commentList = Pager()

    override fun start() {
        loadData(true)
    }

    override fun stop() {
        disposable?.dispose()
    }

    override fun loadData(refresh: Boolean) {
        // A refresh cancels any request still in flight and restarts the pager before its cursor
        // is read, so the request uses the restarted state.
        if (refresh) {
            disposable?.dispose()
            commentList.restart()
        }
        val cursor = commentList.cursorIfPresent
        if (commentList.canLoadMore()) {
            val o = api.getServiceComments(talentId, cursor)
                    .doOnNext {
                        val list = it.data
                        // The response cursor is stored even when the page is empty, and a null or
                        // empty page rolls back the page count instead of advancing it.
                        commentList.cursor = it.cursor
                        if (list != null && list.isNotEmpty()) {
                            commentList.goToNextPage()
                        } else {
                            commentList.rollbackPageCount()
                        }
                    }
                    .map { it.data?.toMutableList() ?: ArrayList<Comment>() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        // Clearing the field on completion, error or disposal makes isLoading
                        // report false once the request ends.
                        disposable = null
                    }
            disposable = o.subscribeBy(
                    onNext = {
                        view.showData(it, refresh)
                        view.onError(false, null)
                    },
                    onError = {
                        var error = it
                        if (error !is ApiException && error is Exception) {
                            // Non-API exceptions that ApiError can map are wrapped as
                            // ApiException; other throwables reach the view unchanged.
                            val apiError = ApiError.fromException(error)
                            if (apiError != null) {
                                error = ApiException(apiError, error)
                            }
                        }
                        view.onError(true, error)
                    },
                    onStart = {
                        view.onLoadStart()
                    }
            )
        }
    }

    override fun isLoading(): Boolean {
        // A null field yields null here, which is not equal to false.
        return disposable?.isDisposed == false
    }
}
