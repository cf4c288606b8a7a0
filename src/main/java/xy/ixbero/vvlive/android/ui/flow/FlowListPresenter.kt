/*
 * Loads pages of posts for the flow list and applies optimistic like toggles, reporting results to
 * a FlowView. updateFilter only records the query. The next load sees isFirstPage, restarts the
 * pager and requests from the start, and later loads continue from the pager's cursor. Each
 * request fetches on an IO thread, feeds the page to PagerConsumer, and prepares post media before
 * delivering the list or error on the main thread.
 */
package xy.ixbero.vvlive.android.ui.flow

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import xy.ixbero.android.lifecycle.OnceStartable
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.CursorPage
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.auth.PagerConsumer
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.Stats as StatusDto
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.flow.FlowingContract.FlowPresenter
import xy.ixbero.vvlive.android.ui.flow.FlowingContract.FlowView

class FlowListPresenter(val view: FlowView) : OnceStartable(), FlowPresenter {
    private val pager = Pager()
    private val pagedLoader = PagerConsumer(pager)
    private val api = AppComponentHolder.appc.getApi()
    private var loadingDisposable: Disposable? = null
    private val query = QueryState()

    init {
        // Registers with the view as soon as the presenter is built.
        view.setPresenter(this)
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    /**
     * Only stores the new query. The next load call restarts paging from the first page.
     */
    override fun updateFilter(type: String, keyword: String?, tagName: String?) {
        // 重置查询
        query.type = type
        query.keyword = keyword
        query.tagName = tagName
        query.isFirstPage = true
    }

    override fun load(refreshing: Boolean) {
        val hasMoreRef = Ref.BooleanRef().apply { element = query.isFirstPage }
        // Captured before the flag is cleared below, so the view is told whether this result is
        // the first page of the current query.
        val firstPage = query.isFirstPage

        if (query.isFirstPage) {
            pager.restart()
            query.isFirstPage = false
        }

        val paged = pager.cursorIfPresent
        // A refresh asks the API for the opposite direction (-1) from a normal load (1), and each
        // request asks for 12 posts.
        val direction = if (refreshing) -1 else 1

        val keyword = query.keyword
        val tagName = query.tagName
        val type = query.type

        // doOnNext(pagedLoader) hands the raw page to PagerConsumer, built on the same pager,
        // before mapping. prepareMedia runs before observeOn, so only the view calls reach the
        // main thread.
        val observable = api.getPostList(type, paged, direction, 12, keyword, tagName)
            .subscribeOn(Schedulers.io())
            .doOnNext(pagedLoader)
            .map(PagedListMapper(hasMoreRef))
            .doOnNext(FlowItemUpdater)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { loadingDisposable = null }

        loadingDisposable = observable.subscribeBy(
            onStart = {
                view.onLoadStart()
            },
            onError = {
                val error = when (it) {
                    is ApiException -> it
                    is Exception -> {
                        // Non-API exceptions are wrapped in ApiException when
                        // ApiError.fromException recognises them; anything else reaches the view
                        // unchanged.
                        ApiError.fromException(it)?.let { err -> ApiException(err, it) } ?: it
                    }
                    else -> it
                }
                view.onError(true, error)
            },
            onNext = {
                view.showFlows(it, refreshing, firstPage)
                view.onError(false, null)
            }
        )
    }

    /**
     * True only while a subscription exists and is not disposed; doFinally clears the reference
     * once the stream ends or fails.
     */
    override val isLoading: Boolean get() = loadingDisposable?.isDisposed == false

    /**
     * Flips the like state on the post before the request, so a liked post with 10 likes shows 9
     * at once; on error the saved liked value and the count of 10 are restored. Either way the
     * item is redrawn at position.
     */
    override fun togglePostLike(flow: Post, position: Int) {
        val favored = flow.liked
        val likeCount = flow.likeCount
        if (flow.isLiked) {
            flow.liked = 0
            flow.likeCount = likeCount - 1
            StatTracker.trackFlowFavor("delete")
        } else {
            flow.liked = 1
            flow.likeCount = likeCount + 1
            StatTracker.trackFlowFavor("add")
        }

        api.togglePostLike(flow.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = EmptyLikeResultHandler,
                onError = {
                    flow.liked = favored
                    flow.likeCount = likeCount
                    view.showFlowItem(flow, position)
                },
                onComplete = {
                    view.showFlowItem(flow, position)
                }
            )
    }

    private class PagedListMapper(private val hasMore: Ref.BooleanRef) : Function<CursorPage<Post>, List<Post>> {
        /**
         * Returns a mutable copy of the page data, or an empty list when data is null.
         */
        override fun apply(pagedData: CursorPage<Post>): List<Post> {
            if (pagedData.getHasMore())
                hasMore.element = true
            return pagedData.data?.toMutableList() ?: mutableListOf()
        }
    }

    private object FlowItemUpdater : Consumer<List<Post>> {
        override fun accept(list: List<Post>) {
            list.forEach { it.prepareMedia() }
        }
    }

    private object EmptyLikeResultHandler : (StatusDto) -> Unit {
        override fun invoke(result: StatusDto) = Unit
    }

    private class QueryState {
        /**
         * Until updateFilter is called, the "new" type is used with no keyword or tag.
         */
        var type: String = "new"
        var keyword: String? = null
        var tagName: String? = null
        /**
         * Set by updateFilter and cleared by the first load that uses it.
         */
        var isFirstPage = true
    }
}
