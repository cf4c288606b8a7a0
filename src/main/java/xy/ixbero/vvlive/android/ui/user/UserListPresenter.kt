/*
 * Loads wallet transactions page by page from the API service and hands each page to a list view.
 * The pager tracks which page comes next, and the disposable field marks a request in flight,
 * which blocks overlapping loads. On creation the presenter registers itself with the view. Errors
 * are normalised to API exceptions where possible before reaching the view.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.PageResult
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.model2.Transaction
import xy.ixbero.vvlive.android.service.AppComponentHolder

class UserListPresenter(val view: ListContract.View) : ListContract.Presenter {
    override fun start() {}

    override fun stop() {}

    /**
     * Despite its name, this value is sent as the first argument of getWalletList, next to the
     * pager's page number.
     */
    override fun setType(page: Int) {
        this.page = page
    }

    // True while a request is still in flight.
    override fun isLoading(): Boolean {
        return disposable?.isDisposed == false
    }

    override fun loadRecords(refresh: Boolean) {
        if (refresh) {
            // Disposing triggers doFinally, which clears the field, so the in-flight check below
            // lets the new request start.
            disposable?.dispose()
            pager.reset()
        } else {
            // A non-refresh load past the last page returns without any view callback.
            if (!pager.hasNext()) {
                if (Logger.isLogEnabled()) Logger.getDefault().info("no more data to load")
                return
            }
        }
        // A call while a request is in flight starts nothing; a refresh cancels the in-flight
        // request before resetting the pager.
        if (disposable?.isDisposed != false) {
            api.getWalletList(page, pager.nextPage)
                    .doOnNext { records ->
                        pager.pageCount = records.pageCount
                        val list = records.data
                        if (!list.isNullOrEmpty()) {
                            pager.syncNextPage()
                        }
                    }
                    .map(NullSafeListMapper)
                    .doFinally { disposable = null }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            { view.onLoadStart() },
                            { e1 ->
                                var error = e1
                                // Non-API exceptions become ApiException only when ApiError
                                // recognises them; unrecognised exceptions and non-Exception
                                // throwables reach the view unchanged.
                                if (error !is ApiException && error is Exception) {
                                    val apiError = ApiError.fromException(error)
                                    if (apiError != null) {
                                        error = ApiException(apiError, error)
                                    }
                                }
                                // A successful page clears the error state via onError(false,
                                // null) after showing the records.
                                view.onError(true, error)
                            },
                            onNext = { records ->
                                view.showRecords(records, refresh)
                                view.onError(false, null)
                            })
                    .also { disposable = it }
        }
    }

    val pager = Pager()
    private val api: ApiService = AppComponentHolder.appc.getApi()
    private var page = 0
    init {
        view.setPresenter(this)
    }

    /**
     * Null when idle, since doFinally resets it after completion, error or disposal.
     */
    private var disposable: Disposable? = null

    private object NullSafeListMapper : Function<PageResult<Transaction>, List<Transaction>> {
        override fun apply(records: PageResult<Transaction>): List<Transaction> {
            val list = records.data
            // Null data yields an empty list; otherwise the items are copied into a new list.
            return list?.toMutableList() ?: ArrayList()
        }
    }
}
