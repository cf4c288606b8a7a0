/*
 * Publishes a draft in two phases: first it uploads each attachment that has a local file but no
 * id, then it posts the text, tags and uploaded ids. Uploads run on an IO thread. A shared counter
 * goes up when an upload starts and down when it ends, and the worker blocks until the counter is
 * back at zero before it moves on. Each upload writes the server's id and url back into its
 * attachment, and that is what lets the draft's paths include it. Loading, errors and the finished
 * post are reported to the view on the main thread.
 */
package xy.ixbero.vvlive.android.ui.flow

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.lifecycle.OnceStartable
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.media.PicCompressor
import xy.ixbero.vvlive.android.model2.Attachment
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.CountingDisposable
import java.io.File

class FlowPublishPresenter(private val view: FlowContract.FlowView)
    : OnceStartable(), FlowContract.FlowPresenter {

    private val api: ApiService = AppComponentHolder.appc.getApi()

    /**
     * Counts uploads in flight; publish blocks until it returns to zero.
     */
    private val progress = CountingDisposable()

    private val draft = FlowContract.FlowDraft()

    /**
     * Holds the running upload work; doFinally sets it back to null once the work ends.
     */
    private var uploading: Disposable? = null

    init {
        view.setPresenter(this)
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun getDraft(): FlowContract.FlowDraft {
        return draft
    }

    override fun publish(modify: FlowContract.FlowDraft) {
        // Runs on an IO thread, so the blocking waits below never stall the UI.
        val work = Completable.create { emitter ->
            progress.reset()

            progress.getAndSet(0)
            modify.images?.apply {
                forEach { item ->
                    if (!emitter.isDisposed && item.needsUpload()) {
                        // A failed upload ends the whole publish with its error. The emitter is
                        // then disposed, so the isDisposed checks stop later attachments from
                        // starting.
                        compressImage(item) {
                            if (it != null) {
                                emitter.onError(it)
                            }
                        }
                    }
                    // wait until every running upload has finished
                    progress.awaitValue(0)
                }
            }
            modify.video?.apply {
                if (!emitter.isDisposed && needsUpload()) {
                    uploadVideo(this) {
                        if (it != null) {
                            emitter.onError(it)
                        }
                    }
                }
                progress.awaitValue(0)
            }
            if (!emitter.isDisposed) {
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    progress.dispose()
                    view.onError(false, null)
                }.doFinally {
                    uploading = null
                }

        // The start callback shows loading. On success every attachment holds a server id, so the
        // post request is sent next.
        uploading = work.subscribeBy({
            view.onLoadStart()
        }, {
            // map raw exceptions to an ApiException where an API error can be read from them
            var error = it
            if (error !is ApiException && error is Exception) {
                val apiError = ApiError.fromException(error)
                if (apiError != null) {
                    error = ApiException(apiError, error)
                }
            }
            view.onError(true, error)
        }, {
            view.onError(false, null)
            sendFlow(modify)
        })
    }

    private fun sendFlow(draft: FlowContract.FlowDraft) {
        val params = ApiService.PostRequest().apply {
            text = draft.text
            tags = draft.tags
            // Only attachments with a non-empty url add their id here.
            mediaFiles = draft.paths
        }.toParams()

        val request = api.addPost(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        request.subscribeBy({
            view.onLoadStart()
        }, { ex ->
            var error = ex
            if (error !is ApiException && error is Exception) {
                val apiError = ApiError.fromException(error)
                if (apiError != null) {
                    error = ApiException(apiError, error)
                }
            }
            view.onError(true, error)
        }, null, { item ->
            view.onError(false, null)
            view.showPublishedFlow(
                    item
            )
        })
    }

    /**
     * Compresses the local image before uploading it. The counter drops in doFinally, so it falls
     * on success, error or disposal alike.
     */
    private fun compressImage(item: Attachment, done: ((Throwable?) -> Unit)?) {
        progress.incrementAndGet()

        val image = File(item.localPath)
        val request = PicCompressor.compress(image, 1280)
                .flatMap {
                    api.uploadFile(
                            ApiService.FileUploadPart(it.name, it).toPart()
                    )
                }.doFinally {
                    progress.decrementAndGet()
                }

        request.subscribeBy(null, {
            done?.invoke(it)
        }, null, {
            // Writing id and url back makes needsUpload false for this item and lets paths include
            // it.
            item.id = it.id
            item.url = it.url
        })
    }

    /**
     * Uploads the local video file uncompressed, with the same counter handling and id/url
     * write-back as images.
     */
    private fun uploadVideo(item: Attachment, done: ((Throwable?) -> Unit)?) {
        progress.incrementAndGet()

        val fileName = File(item.localPath).name
        val request = api.uploadFile(
                ApiService.FileUploadPart(fileName, File(item.localPath), "audio/mp4").toPart()
        ).doFinally {
            progress.decrementAndGet()
        }
        request.subscribeBy(null, {
            done?.invoke(it)
        }, null, {
            item.id = it.id
            item.url = it.url
        })
    }

    /**
     * True for a local file without a server id; attachments already uploaded are skipped.
     */
    private fun Attachment.needsUpload(): Boolean {
        return id.isEmpty() && localPath.isNotEmpty()
    }

}
