/*
 * Runs paged user searches: each search call either starts a new keyword, cancelling any running
 * request and resetting paging, or loads the next page of the current keyword when idle. Each
 * response updates the cursor and page count before its users are mapped and shown on the main
 * thread. The api field must be set before search is called.
 */
package xy.ixbero.vvlive.android.ui

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.SearchContract.SearchPresenter
import xy.ixbero.vvlive.android.ui.SearchContract.SearchView

class SearchPresenterImpl(val view: SearchView) : SearchPresenter {

  private val paging: Pager = Pager()


  lateinit var api: ApiService

  override var keyword = ""
    private set

  private var loading: Disposable? = null

  override fun search(key: String) {
    if (key.isEmpty()) return

    val newSearch = key != keyword
    // The same keyword while a request runs is ignored; an idle repeat loads the next page.
    if (newSearch || !isSearching()) {
      loading?.dispose()
      loading = null


      // Only a changed keyword resets paging; newSearch is also passed to showUsers as reset, true
      // only for a new keyword's first page.
      if (newSearch) {
        keyword = key
        paging.restart()
      }
      if (paging.canLoadMore()) {
        val cursor = paging.cursorIfPresent

        // Tracked for every page request, not only the first.
        StatTracker.trackSearch(key)
        api.searchUsers(key, cursor)
            .compose(view.createConsumer())
            .doOnNext {
              paging.cursor = it.cursor
              // An empty or missing page rolls back the page count instead of advancing it.
              if (it.data.isNullOrEmpty()) {
                paging.rollbackPageCount()
              } else {
                paging.goToNextPage()
              }
            }
            .map(UserItemMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { loading = null }
            .subscribeBy(
                onStart = { view.onLoadStart() },
                onError = {
                  var e = it
                  if (e !is ApiException && e is Exception) {
                    val error = ApiError.fromException(e)
                    if (error != null) {
                      e = ApiException(error, e)
                    }
                  }
                  view.onError(true, e)
                },
                onNext = {
                  view.showUsers(it, newSearch)
                  view.onError(false, null)
                }
            ).also { loading = it }
      }
    }
  }

  override fun isSearching(): Boolean = loading?.isDisposed == false

  override fun start() {

  }

  override fun stop() {

  }

}
