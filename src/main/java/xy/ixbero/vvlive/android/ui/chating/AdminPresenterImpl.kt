/*
 * Fetches the current chat room's admin list from the API and hands it to the view. The room id
 * comes from chatPresenter, so it must be assigned before start() or loadAdmins() runs. One
 * request at a time is tracked in loading, which isLoading() reads.
 */
package xy.ixbero.vvlive.android.ui.chating

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import xy.ixbero.android.rx.disposeIfNotDisposed
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.service.AppComponentHolder

class AdminPresenterImpl(val view: AdminContract.AdminView): AdminContract.AdminPresenter {

    private val api: ApiService = AppComponentHolder.appc.getApi()

    lateinit var chatPresenter: ChatRoomContract.ChatPresenter

    /**
     * Non-null only while a request is pending; doFinally resets it on completion, error or
     * dispose.
     */
    private var loading: Disposable? = null

    override fun start() {
        loadAdmins()
    }

    override fun stop() {
    }

    override fun isLoading(): Boolean {
        val current = loading
        return current != null && !current.isDisposed
    }

    override fun loadAdmins() {
        // null-safe dispose helper
        loading.disposeIfNotDisposed()
        // Disposing the earlier request first keeps at most one running. Results arrive on the
        // main thread as mutable copies.
        loading = api.getChatroomAdmins(chatPresenter.getRoom().id)
                .compose(view.createConsumer())
                .map { it.toMutableList() }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { loading = null }
                .subscribeBy({ view.onLoadStart() }, { error ->
                    // Wrap plain exceptions that map to a known API error
                    var e: Throwable = error
                    // Only plain Exceptions that ApiError recognises get wrapped. ApiExceptions,
                    // Errors and unrecognised exceptions pass through unchanged.
                    if (e !is ApiException && e is Exception) {
                        val apiError = ApiError.fromException(e)
                        if (apiError != null) {
                            e = ApiException(apiError, e)
                        }
                    }
                    // true flags an error; each successful emission clears it with onError(false,
                    // null).
                    view.onError(true, e)
                }, onNext = { view.showAdmins(it); view.onError(false, null) })
    }

}
