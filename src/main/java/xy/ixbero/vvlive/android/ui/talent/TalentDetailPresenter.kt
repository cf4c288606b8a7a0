/*
 * Fetches one service item's detail through the API, shows it, and only then requests that item's
 * comments. Both requests pass through the view's createConsumer transformer and deliver on the
 * main thread.
 */
package xy.ixbero.vvlive.android.ui.talent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.CursorPage
import xy.ixbero.vvlive.android.model2.Comment
import xy.ixbero.vvlive.android.model2.ServiceItem

class TalentDetailPresenter(
    val view: TalentDetailContract.TalentView) : TalentDetailContract.TalentPresenter {

  /**
   * Must be assigned before loadTalent or loadComments runs, since reading an unset lateinit
   * property throws.
   */
  lateinit var api: ApiService

  override fun start() {
  }

  override fun loadTalent(id: String, talent: ServiceItem?) {
    api.getServiceDetail(id)
        .compose(view.createConsumer())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(onNext = {
          view.showTalent(it)
          view.onError(false, null)
          loadComments(id)
        }, onStart = {
          view.onLoadStart()
        }, onError = {
          it?.printStackTrace()
          view.onError(true, it)
        })
  }

  /**
   * The cursor is null, so only the first page of comments is requested. A page with null data
   * reaches the view as an empty list.
   */
  fun loadComments(id: String) {
    api.getServiceComments(id, null)
        .map(CommentListMapper)
        .compose(view.createConsumer())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(onNext = {
          view.showComments(it)
        })
  }

  private object CommentListMapper : Function<CursorPage<Comment>, List<Comment>> {
    override fun apply(page: CursorPage<Comment>): List<Comment> {
      return page.data ?: emptyList()
    }
  }

  override fun stop() {

  }

}
