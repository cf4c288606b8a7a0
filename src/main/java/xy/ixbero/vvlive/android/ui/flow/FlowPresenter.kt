/*
 * Drives the detail screen of one post: it shows the post, pages its comments through a Pager, and
 * sends likes, replies, deletions and share requests to ApiService, passing each outcome to the
 * view. flow and api are lateinit and must be assigned before onStart, which shows the post, loads
 * the first comment page and then re-reads the counters. Results move to the main thread before
 * they touch the view. Failures are wrapped into ApiException where ApiError recognises them, then
 * reported through view.onError.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.text.SpannableString
import ext.text.span.util.SpanUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.lifecycle.OnceStartable
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.auth.PagerConsumer
import xy.ixbero.vvlive.android.enums.ShareInfo
import xy.ixbero.vvlive.android.model2.Moment
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.stat.StatTracker
import java.io.File

class FlowPresenter(val view: FlowContracts.FlowListView) : OnceStartable(),
    FlowContracts.FlowListPresenter {
    override lateinit var flow: Post
    lateinit var api: ApiService
    /**
     * Share payload from the first successful sharePost; later calls reuse it instead of
     * requesting again.
     */
    private var share: ShareInfo? = null

    /**
     * Paging state for comments: loadComments reads hasNext and nextPage from it and resets it on
     * refresh, and cacheLoader wraps the same instance.
     */
    private val cache = Pager()
    private val cacheLoader = PagerConsumer(cache)
    /**
     * Set when a comment page request is subscribed and cleared in doFinally; isLoading reads it.
     */
    private var loadingDisposable: Disposable? = null

    override fun onStart() {
        view.showFlow(flow)
        loadComments(true)
        refreshLikeState()
    }

    override fun onStop() {
    }

    override fun loadComments(refresh: Boolean) {
        // A load-more does nothing once the pager reports no further page; a refresh always runs.
        if (!refresh && !cache.hasNext()) {
            return
        }
        val currentPage: Int
        // Refreshing discards the pager state and requests page 0, wherever paging stood before.
        if (refresh) {
            cache.reset()
            currentPage = 0
        } else {
            currentPage = cache.nextPage
        }
        // The raw response reaches cacheLoader before mapping. Missing data becomes an empty list,
        // and mentions are highlighted before the switch to the main thread, where doFinally
        // clears loadingDisposable.
        val commentList = api.getCommentList("post", flow.id, "new", currentPage).singleOrError()
            .doOnSuccess(cacheLoader)
            .map { it.data?.toMutableList() ?: ArrayList() }
            .doOnSuccess { it.forEach(::highlightMentions) }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { loadingDisposable = null }
        // onLoadStart fires on subscribe. Both outcomes end in view.onError: true with the error,
        // or false with null after the comments are shown.
        loadingDisposable = commentList.subscribeBy(onStart = {
            view.onLoadStart()
        }, onError = {
            var error: Throwable = it
            if (error !is ApiException && error is Exception) {
                // Only Exceptions that are not yet ApiException are converted, and only when
                // ApiError.fromException yields a value; anything else, including Throwables that
                // are not Exceptions, is passed on unchanged.
                val apiError = ApiError.fromException(error)
                if (apiError != null) {
                    error = ApiException(apiError, error)
                }
            }
            view.onError(true, error)
        }, onSuccess = {
            view.showComments(it)
            view.onError(false, null)
        })
    }

    /**
     * Prepares one moment for display: calls findCover on it and, when its text contains @, stores
     * a copy with mention spans as displayText; null, empty or @-free text leaves displayText
     * untouched.
     */
    private fun highlightMentions(it: Moment,
    ) {
        it.findCover()
        if (!it.text.isNullOrEmpty() && it.text!!.contains("@")) {
            val spannable = SpannableString.valueOf(it.text)
            // 0xFF2196F3 is a Long literal above Int.MAX_VALUE, so toInt yields the signed ARGB
            // int that the highlighter takes.
            SpanUtils.highlight(spannable, SpanUtils.MENTION, 0xFF2196F3.toInt())
            it.displayText = spannable
        }
    }

    override fun isLoading(): Boolean {
        // True only while a subscription exists and is not disposed; a null disposable gives null
        // == false, which is false.
        return loadingDisposable?.isDisposed == false
    }

    /**
     * Changes the like locally before the request: a liked post with 5 likes becomes unliked with
     * 4 and is shown on subscribe. If the call fails, the saved liked and likeCount are restored
     * and redrawn. The server's reply is ignored.
     */
    override fun togglePostLike(flow: Post, position: Int) {
        val originLiked = flow.liked
        val originLikes = flow.likeCount
        if (flow.isLiked) {
            flow.liked = 0
            flow.likeCount -= 1
            StatTracker.trackFlowFavor("delete")
        } else {
            flow.liked = 1
            flow.likeCount += 1
            StatTracker.trackFlowFavor("add")
        }
        api.togglePostLike(flow.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onStart = {
                view.showFlow(flow)
            }, onError = {
                flow.liked = originLiked
                flow.likeCount = originLikes
                view.showFlow(flow)
            }, onNext = {
            })
    }

    /**
     * This follows the same optimistic toggle and rollback as togglePostLike, but for one comment
     * row and without tracking.
     */
    override fun toggleCommentLike(comment: Moment, position: Int) {
        val originLiked = comment.liked
        val originLikes = comment.likeCount
        if (comment.isLiked) {
            comment.liked = 0
            comment.likeCount -= 1
        } else {
            comment.liked = 1
            comment.likeCount += 1
        }
        // position selects the row that showCommentAt redraws, both for the optimistic state and
        // for any rollback.
        api.toggleCommentLike(comment.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onStart = {
                view.showCommentAt(comment, position)
            }, onError = {
                comment.liked = originLiked
                comment.likeCount = originLikes
                view.showCommentAt(comment, position)
            }, onNext = {
            })
    }

    /**
     * A null comment makes this a reply to the post itself, otherwise a reply to that comment; the
     * choice sets type, id and the tracked reply kind.
     */
    override fun sendComment(text: String, file: File?, comment: Moment?) {
        val post = ApiService.PostRequest()
        if (comment == null) {
            post.type = "post"
            post.id = flow.id
            StatTracker.trackFlowReply("post")
        } else {
            post.type = "comment"
            post.id = comment.id
            StatTracker.trackFlowReply("comment")
        }
        post.text = text
        // An attached file is uploaded first as an audio/mp4 part, and its returned id becomes the
        // only entry of mediaFiles; without a file the request goes straight to addComment.
        val upload = if (file != null) {
            api.uploadFile(ApiService.FileUploadPart(file.name, file, "audio/mp4").toPart()).singleOrError()
                .map {
                    post.mediaFiles = listOf(it.id)
                    post
                }
        } else Single.just(post)
        // subscribeOn io covers both the upload and addComment; the new comment gets mention
        // highlighting before the switch to the main thread.
        val commentRequest = upload.flatMap(fun(request): Single<Moment> {
            return api.addComment(request.toParams()).singleOrError()
        }).subscribeOn(Schedulers.io())
            .doOnSuccess(::highlightMentions)
            .observeOn(AndroidSchedulers.mainThread())
        // Progress and errors go to the loading controller, and errors also to view.onError. After
        // success the counters are re-read so the post's comment count can be updated.
        commentRequest.subscribeBy(onStart = {
            view.getLoadingController().onLoadStart()
        }, onError = {
            var e: Throwable = it
            if (e !is ApiException && e is Exception) {
                val apiError = ApiError.fromException(e)
                if (apiError != null) {
                    e = ApiException(apiError, e)
                }
            }
            view.onError(true, e)
            view.getLoadingController().onError(true, e)
        }, onSuccess = {
            view.showNewComment(it)
            refreshLikeState()
            view.getLoadingController().onError(false, null)
        })
    }

    override fun deletePost() {
        // Completion, not a value, signals success; the stream first passes through the view's
        // createConsumer transformer.
        api.deletePost(flow.id)
            .compose(view.createConsumer<Any>())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onStart = {
                view.onLoadStart()
            }, onError = {
                var error: Throwable = it
                if (error !is ApiException && error is Exception) {
                    val apiError = ApiError.fromException(error)
                    if (apiError != null) {
                        error = ApiException(apiError, error)
                    }
                }
                view.onError(true, error)
            }, onComplete = {
                view.onPostDeleted()
                view.onError(false, null)
            })
    }

    /**
     * position must still be the comment's row when the deletion completes, since removeCommentAt
     * uses it; the counters are re-read afterwards.
     */
    override fun deleteComment(comment: Moment, position: Int) {
        api.deleteComment(comment.id)
            .compose(view.createConsumer<Any>())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onStart = {
                view.onLoadStart()
            }, onError = {
                var error: Throwable = it
                if (error !is ApiException && error is Exception) {
                    val apiError = ApiError.fromException(error)
                    if (apiError != null) {
                        error = ApiException(apiError, error)
                    }
                }
                view.onError(true, error)
            }, onComplete = {
                view.removeCommentAt(position)
                view.onError(false, null)
                refreshLikeState()
            })
    }

    override fun sharePost() {
        val cached = share
        // The first call requests two share variants, default and weibo, and merges them; zip
        // fails if either fails. The merged result is cached only on success, so after a failure
        // the next call requests both again.
        val request = if (cached != null) {
            Single.just(cached)
        } else {
            Single.zip(
                api.sharePost(flow.id, null).singleOrError(),
                api.sharePost(flow.id, "weibo").singleOrError(),
                ShareInfo.MergeFunction()
            )
        }
        request.observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onStart = {
                view.onLoadStart()
            }, onError = {
                var error: Throwable = it
                if (error !is ApiException && error is Exception) {
                    val apiError = ApiError.fromException(error)
                    if (apiError != null) {
                        error = ApiException(apiError, error)
                    }
                }
                view.onError(true, error)
            }, onSuccess = {
                share = it
                view.showShareDialog(it)
                view.onError(false, null)
            })
    }

    /**
     * Reads the server counters and redraws the post only when likeCount or commentCount differ.
     * For example, local 4 likes against server 5 copies both counts and calls showFlow; equal
     * counts cause no redraw.
     */
    fun refreshLikeState() {
        api.getPostCounters(flow.id).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = {
                if (flow.likeCount != it.likeCount || flow.commentCount != it.commentCount) {
                    flow.likeCount = it.likeCount
                    flow.commentCount = it.commentCount
                    view.showFlow(flow)
                }
            })
    }
}
