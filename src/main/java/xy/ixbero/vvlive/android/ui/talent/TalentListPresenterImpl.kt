/*
 * Loads a paged list of service items filtered by category, keeping the cursor in a Pager and
 * allowing only one request at a time. A refresh restarts the pager. Each response stores its
 * cursor, then advances the page count if it held items or rolls it back if not. Errors that are
 * not ApiException are wrapped when ApiError can interpret them.
 */
package xy.ixbero.vvlive.android.ui.talent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.CursorPage
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.model2.Category
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.service.AppComponentHolder

class TalentListPresenterImpl(val view: TalentListContract2.TalentListView) : TalentListContract2.TalentListPresenter {

  val pager = Pager()

  private val api: ApiService = AppComponentHolder.appc.getApi()
  private var filter: Category? = null
  /**
   * Holds the subscription of the request in flight. doFinally clears it, so isLoading turns false
   * after completion, error or disposal.
   */
  private var loading: Disposable? = null

  init {
    view.setPresenter(this)
  }

  override fun start() {

  }

  override fun setFilter(category: Category?) {
    this.filter = category
  }

  override val isLoading: Boolean
    get() = loading != null && !loading!!.isDisposed

  override fun loadTalents(refresh: Boolean) {
    // A call made while a request runs is dropped, not queued, so a refresh asked for during a
    // load is lost.
    if (isLoading) {
      return
    }

    // ID of the selected category, empty when no filter is set
    val type = if (filter != null) {
      filter!!.id ?: ""
    } else {
      ""
    }

    if (refresh) {
      pager.restart()
    }

    val cursor: String? = pager.cursor

    // When the pager allows no further page, nothing is requested and the view gets no callback.
    if (pager.canLoadMore()) {
      loading = api.getServiceListByType(type, cursor)
          .compose(view.createConsumer())
          .doOnNext { page ->
            pager.cursor = page.cursor

            if (page.data.isNullOrEmpty().not()) {
              pager.goToNextPage()
            } else {
              pager.rollbackPageCount()
            }
          }
          .map(TalentListMapper)
          .observeOn(AndroidSchedulers.mainThread())
          .doFinally { loading = null }
          .subscribeBy(onNext = { talents ->
            view.showTalents(talents, refresh)
            view.onError(false, null)
          }, onStart = {
            view.onLoadStart()
          }, onError = {
            var error = it
            if (error !is ApiException && error is Exception) {
              // Only exceptions that ApiError recognises are wrapped. Others, and throwables that
              // are not Exceptions, reach the view unchanged.
              val apiError = ApiError.fromException(error)
              if (apiError != null) {
                error = ApiException(apiError, error)
              }
            }
            view.onError(true, error)
          })
    }
  }

  private object TalentListMapper : Function<CursorPage<ServiceItem>, List<ServiceItem>> {
    override fun apply(pagedData: CursorPage<ServiceItem>): List<ServiceItem> {
      return pagedData.data?.toMutableList() ?: ArrayList()
    }
  }

  override fun stop() {

  }
}
