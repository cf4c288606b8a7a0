/*
 * Uploads the front and back images of a real-name verification form, then submits the
 * verification request. submit runs one Completable on the io scheduler that uploads the front
 * image and waits on pendingCount until that upload ends, then does the same for the back. The
 * upload callbacks write the server id and url into the shared state object, which verifyReal
 * later reads. An error from either upload ends the job through the emitter, and the view hears
 * every result on the main thread. uploadDisposable keeps a second submit from starting while one
 * runs.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.media.PicCompressor
import xy.ixbero.vvlive.android.service.AppComponentHolder
import java.io.File

class VerifyUploadPresenter(val view: UserInfoContract.UserInfoView)
    : UserInfoContract.UserInfoPresenterContract {

    private val api = AppComponentHolder.appc.getApi()
    private var uploadDisposable: Disposable? = null
    private val pendingCount = CountingDisposable()

    /**
     * Registers itself with the view as soon as it is built, so the view can call submit with no
     * further wiring.
     */
    init {
        view.setPresenter(this)
    }

    override fun start() {

    }

    override fun stop() {

    }

    override fun submit() {
        // A running job is left alone. uploadDisposable is cleared in doFinally, so a new submit
        // is accepted only after the previous job completed, failed or was disposed.
        if (uploadDisposable != null && uploadDisposable?.isDisposed == false) {
            return
        }

        // This one state object is shared by the uploads, which fill in the image ids, and by
        // verifyReal, which sends them.
        val verify = view.state

        // The emitter body runs on an io thread, so any wait inside awaitValue happens off the
        // main thread.
        val job = Completable.create { e ->
            pendingCount.reset()
            pendingCount.getAndSet(0)

            if (!e.isDisposed) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("front: 1")
                }
                // compressFrontImage increments the counter only when it starts an upload, and its
                // doFinally decrements it, so the following awaitValue(0) is matched against that
                // one upload.
                compressFrontImage(verify) { th -> if (th != null) e.onError(th) }
                pendingCount.awaitValue(0)
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("front: 1 -- ok")
                }
            }
            // Each step checks isDisposed again. Once an upload error has reached e.onError, the
            // emitter is disposed, so the back upload and onComplete are skipped.
            if (!e.isDisposed) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("back: 2")
                }
                compressBackImage(verify) { th -> if (th != null) e.onError(th) }
                pendingCount.awaitValue(0)
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("back: 2 -- ok")
                }
            }

            if (!e.isDisposed) {
                e.onComplete()
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose {
                    // Disposal shuts down the counter and tells the view that loading ended
                    // without an error.
                    pendingCount.dispose()
                    view.onError(false, null)
                }
                .doFinally {
                    uploadDisposable = null
                }

        // An error that is not an ApiException is wrapped when ApiError.fromException recognises
        // it, and passed on unchanged otherwise. On completion the view's loading state is cleared
        // first, then verifyReal starts a second request.
        this.uploadDisposable = job.subscribeBy(onStart = {
            view.onLoadStart()
        }, onError = { error ->
            val err: Throwable? = when (error) {
                is ApiException -> error
                is Exception -> {
                    val err = ApiError.fromException(error)
                    if (err != null) {
                        ApiException(err, error)
                    } else {
                        error
                    }
                }
                else -> {
                    error
                }
            }
            view.onError(true, err)
        }, onComplete = {
            view.onError(false, null)
            verifyReal(verify)
        })
    }

    private fun verifyReal(verify: UserInfoContract.UserInfoState) {
        // Returns without any request when either image is missing. On success the view refreshes
        // the user info before its loading state is cleared.
        val front = verify.avatar ?: return
        val back = verify.background ?: return

        api.verifyRealName(verify.nickname,
                verify.signature,
                front.id,
                back.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onStart = {
                    view.onLoadStart()
                }, onError = { error ->
                    val err: Throwable? = when (error) {
                        is ApiException -> error
                        is Exception -> {
                            val err = ApiError.fromException(error)
                            if (err != null) {
                                ApiException(err, error)
                            } else {
                                error
                            }
                        }
                        else -> {
                            error
                        }
                    }
                    view.onError(true, err)
                }, onComplete = {
                    view.refreshUserInfo()
                    view.onError(false, null)
                })
    }

    /**
     * 压缩和上传正面图片
     */
    private fun compressFrontImage(verify: UserInfoContract.UserInfoState, onError: ((Throwable?) -> Unit)?) {
        val front = verify.avatar ?: return

        // For example, an image that already has a server id from an earlier submit is skipped
        // entirely and keeps that id.
        if (front.id.isEmpty() && front.localPath.isNotEmpty()) {

            pendingCount.incrementAndGet()

            val file = File(front.localPath)

            // 压缩图片并上传到服务器
            PicCompressor.compress(file, 1280)
                    .flatMap {
                        // The compressed file is sent as an image/jpeg multipart part, and its own
                        // name becomes the part's file name.
                        val part = ApiService.FileUploadPart(it.name, it, "image/jpeg").toPart()
                        api.uploadFile(part)
                    }
                    .doFinally {
                        // doFinally runs after both success and error, so the count drops back
                        // even when the upload fails.
                        pendingCount.decrementAndGet()
                    }
                    .subscribeBy(onError = { onError?.invoke(it) }) {
                        // Writing the id here is what lets verifyReal send this image; a failed
                        // upload leaves the id empty.
                        front.id = it.id
                        front.url = it.url
                    }
        }
    }

    /**
     * 压缩和上传背面图片
     */
    private fun compressBackImage(verify: UserInfoContract.UserInfoState, onError: ((Throwable?) -> Unit)?) {
        val back = verify.background ?: return

        // Same rule and flow as the front image, but the result is written into background.
        if (back.id.isEmpty() && back.localPath.isNotEmpty()) {
            pendingCount.incrementAndGet()
            val file = File(back.localPath)
            // 压缩图片并上传到服务器
            PicCompressor.compress(file, 1280)
                    .flatMap {
                        val part = ApiService.FileUploadPart(it.name, it, "image/jpeg").toPart()
                        api.uploadFile(part)
                    }
                    .doFinally {
                        pendingCount.decrementAndGet()
                    }
                    .subscribeBy(onError = { onError?.invoke(it) }) {
                        back.id = it.id
                        back.url = it.url
                    }
        }
    }
}
