/*
 * Feeds a view its list content: refresh zips banners, the first talent page and recommended
 * chatrooms into one list of sections, while loadTalents fetches further talent pages. Both share
 * the paging state, which refresh seeds with the first talent page, and the single loading handle,
 * so isLoading reflects whichever request is running. Results and errors reach the view on the
 * main thread, after onLoadStart. The api field must be set before either load is called.
 */
package xy.ixbero.vvlive.android.ui

import android.graphics.drawable.ColorDrawable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.CursorPage
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.auth.PagerConsumer
import xy.ixbero.vvlive.android.model2.Banner
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.ui.HomeContract.HomeView
import xy.ixbero.vvlive.android.ui.HomeContract.LabelInfo
import xy.ixbero.vvlive.android.ui.HomeContract.ListItem

class HomePresenter(val view: HomeView) : HomeContract.Presenter {

  private val paging = Pager(1, 0)
  private val pager = PagerConsumer(paging)

  lateinit var api: ApiService
  private var loading: Disposable? = null

  /**
   * True only while a subscription exists and has not been disposed; doFinally clears the handle
   * once a request ends.
   */
  override fun isLoading(): Boolean = loading?.isDisposed == false

  override fun loadTalents(refresh: Boolean) {
    // Skips the call while any request is running, so overlapping calls don't request the same
    // page twice.
    if (isLoading()) return
    if (refresh) paging.restart()
    if (paging.canLoadMore()) {
      val cursor = paging.cursorIfPresent
      // The pager consumes each raw CursorPage before TalentListMapper reduces it to a plain list.
      loading = api.getServiceListByType("0", cursor)
          .compose(view.createConsumer())
          .doOnNext(pager)
          .map(TalentListMapper)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doFinally { loading = null }
          .subscribeBy(
              onStart = { view.onLoadStart() },
              onError = {
                var e = it
                if (e !is ApiException && e is Exception) {
                  // Plain exceptions are wrapped in ApiException when ApiError recognizes them;
                  // other Throwables reach the view unchanged.
                  val error = ApiError.fromException(e)
                  if (error != null) {
                    e = ApiException(error, e)
                  }
                }
                view.onError(true, e)
              },
              onNext = {
                view.showTalents(it, refresh)
                view.onError(false, null)
              })
    }
  }

  override fun start() {

  }

  override fun stop() {

  }

  override fun refresh() {
    // A chatroom failure becomes a default CursorPage instead of failing the zip, so banners and
    // talents can still show.
    loading = Observable.zip(
        api.getBannerList("index", 3),
        api.getServiceListByType("0", null),
        api.getRecommendChatrooms("index", null).onErrorReturn(EmptyTalentOnError),
        Function3<List<Banner>, CursorPage<ServiceItem>, CursorPage<Room>, List<ListItem>> {
          banners, talent, room ->
          return@Function3 ArrayList<ListItem>(25).apply {
            // Only a non-empty banner list produces a banner section, which is always first.
            if (banners.isNotEmpty()) {
              banners.forEach { it.action }

              add(ListItem(banners))
            }
            // Feeds the first talent page into the same paging state that loadTalents uses.
            pager.accept(talent)
            // Fewer than two rooms skips the section; for example 5 rooms round down to 4, and 9
            // rooms are capped at 6.
            room.data?.takeIf { it.size >= 2 }?.let { rooms ->
              add(ListItem(LabelInfo(ColorDrawable(UiConfig.ThemeColor.color), "热门聊天室", "亲密接触男神女神")))
              // an even number of rooms, at most 6
              rooms.take(Math.min(rooms.size.shr(1).shl(1), 6))
                  .forEach { add(ListItem(it)) }
            }
            // Talents come last, after their label, and every item of the page is added.
            talent.data?.takeIf { it.isNotEmpty() }?.let { talents ->
              add(ListItem(LabelInfo(ColorDrawable(0xFF35B1E5.toInt()), "推荐达人", "1对1单聊男神女神")))
              talents.forEach { add(ListItem(it)) }
            }
        } }
    )
        .subscribeOn(Schedulers.io())
        .compose(view.createConsumer())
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
              view.showItems(it)
              view.onError(false, null)
            })
  }

}
