/*
 * Drives the talent application screen: it loads talent info for the chosen category and submits
 * an application form. Submitting runs on an io thread and uploads pending images, then audio,
 * then video, waiting on pendingUploads after each step. Each upload writes the returned id and
 * url back into its Attachment, and submitApplication then sends those ids with the description.
 * uploadRun and pendingUploads are shared between the submit thread and the upload callbacks, and
 * setType must be called before either request.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.media.PicCompressor
import xy.ixbero.vvlive.android.model2.Category
import xy.ixbero.vvlive.android.service.AppComponentHolder

class TalentApplyPresenter(val view: UserContract.Callback) : UserContract.Presenter {
    private val api: ApiService = AppComponentHolder.appc.getApi()

    // number of uploads still running in the current step
    private val pendingUploads = CountingDisposable()

    // run that the uploads now counted in pendingUploads belong to
    @Volatile
    private var uploadRun = 0

    /**
     * setType must run before loadTalentInfo or submit, or reading this throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var type: Category

    /**
     * The view is handed this presenter during construction, so callers only need to create the
     * object.
     */
    init {
        view.setPresenter(this)
    }

    override fun setType(type: Category) {
        this.type = type
    }

    /**
     * Fetches info for the current type and delivers results on the main thread; a successful load
     * also clears any error the view is showing.
     */
    override fun loadTalentInfo() {
        api.getTalentInfo(type.id)
                .compose(view.createConsumer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onStart = { view.onLoadStart() },
                        onError = {
                            var error = it
                            if (error !is ApiException && error is Exception) {
                                // Plain exceptions are wrapped in an ApiException when ApiError
                                // recognises them; Errors and unrecognised exceptions reach the
                                // view unchanged. submit and submitApplication repeat this
                                // mapping.
                                val apiError = ApiError.fromException(error)
                                if (apiError != null) {
                                    error = ApiException(apiError, error)
                                }
                            }
                            view.onError(true, error)
                        },
                        onNext = {
                            view.onGalleryLoaded(it)
                            view.onError(false, null)
                        }
                )
    }

    override fun stop() {
    }

    /**
     * Non-null only from subscription until doFinally, which is how submit rejects a second call
     * while one is running.
     */
    private var uploadDisposable: Disposable? = null
    override fun submit(form: ApplyForm) {
        view.onLoadStart()
        // A second submit during uploads returns here, after onLoadStart has already been called.
        if (uploadDisposable?.isDisposed == false) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().warn("uploading disposing")
            }
            return
        }
        uploadDisposable = Completable.create { e ->
            val onError = { err: Throwable? ->
                if (err != null) {
                    // Once an error is delivered the emitter reports itself disposed, so the
                    // remaining steps are skipped; later errors are dropped by tryOnError.
                    e.tryOnError(err)
                }
            }

            // Bumping uploadRun before clearing the count means a late doFinally from an earlier
            // run sees a different run number and leaves the new count alone.
            uploadRun++
            pendingUploads.reset()
            pendingUploads.getAndSet(0)

            // each step blocks until all of its uploads have finished
            if (!e.isDisposed) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("apply: 1")
                }
                // Only this step compresses files before uploading them.
                uploadImages(form, onError)
                pendingUploads.awaitValue(0)
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("apply: 1 -- ok")
                }
            }

            if (!e.isDisposed) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("apply: 2")
                }
                uploadAudio(form, onError)
                pendingUploads.awaitValue(0)
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("apply: 2 -- ok")
                }
            }

            if (!e.isDisposed) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("apply: 3")
                }
                uploadVideo(form, onError)
                pendingUploads.awaitValue(0)
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("apply: 3 -- ok")
                }
            }

            if (!e.isDisposed) {
                e.onComplete()
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete { pendingUploads.dispose();view.onError(false, null) }
                .doFinally {
                    // Runs on completion, error and disposal alike, so a later submit can always
                    // start again.
                    uploadDisposable = null
                }
                .subscribeBy(
                        { view.onLoadStart() },
                        {
                            var error = it
                            if (error !is ApiException && error is Exception) {
                                val apiError = ApiError.fromException(error)
                                if (apiError != null) {
                                    error = ApiException(apiError, error)
                                }
                            }
                            view.onError(true, error)
                        },
                        { view.onError(false, null); submitApplication(form) }
                )
    }

    private fun submitApplication(form: ApplyForm) {
        // The request carries only ids, so attachments must be uploaded first. Null attachments
        // leave their fields unset, while the description is copied even when null.
        val p = ApiService.TalentProfileRequest(type.id)
        form.audio?.let { p.voiceId = it.id }
        form.video?.let { p.videoId = it.id }
        form.images?.let { p.coverImageIds = it.map { img -> img.id }.toTypedArray() }
        p.introduction = form.description

        api.applyTalent(p.toParams())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        { view.onLoadStart() },
                        {
                            var error = it
                            if (error !is ApiException && error is Exception) {
                                val apiError = ApiError.fromException(error)
                                if (apiError != null) {
                                    error = ApiException(apiError, error)
                                }
                            }
                            // Failures of this final request go to onApplyFinished, not onError,
                            // so the view can tell upload errors from application errors.
                            view.onApplyFinished(true, error)
                        },
                        { view.onApplyFinished(false, null) }
                )
    }

    /**
     * Starts one upload per image that has a local file but no server id. Already uploaded images
     * are skipped, so a resubmit after a partial failure sends only the rest.
     */
    private fun uploadImages(form: ApplyForm, onError: ((err: Throwable?) -> Unit)?) {
        form.images?.forEach { img ->
            if (img.id.isEmpty() && img.localPath.isNotEmpty()) {
                // The count is raised before subscribing, so a fast completion cannot decrement it
                // before the increment.
                pendingUploads.incrementAndGet()
                val file = File(img.localPath)
                // Captured per upload, so its doFinally only touches the counter of the run that
                // started it.
                val run = uploadRun
                PicCompressor.compress(file, 1280)
                        .flatMap {
                            val builder = ApiService.FileUploadPart(it.name, it)
                            api.uploadFile(builder.toPart())
                        }
                        .doFinally {
                            if (run == uploadRun) pendingUploads.decrementAndGet()
                        }
                        .subscribeBy(
                                onError = { onError?.invoke(it) },
                                onNext = {
                                    img.id = it.id
                                    img.url = it.url
                                }
                        )
            }
        }
    }

    private fun uploadAudio(form: ApplyForm, onError: ((err: Throwable?) -> Unit)?) {
        val audio = form.audio ?: return
        // Same rule as images, but the file is sent uncompressed as audio/mp4.
        if (audio.id.isEmpty() && audio.localPath.isNotEmpty()) {
            pendingUploads.incrementAndGet()
            val file = File(audio.localPath)
            val builder = ApiService.FileUploadPart(file.name, file, "audio/mp4")
            val run = uploadRun
            api.uploadFile(builder.toPart())
                    .doFinally {
                        if (run == uploadRun) pendingUploads.decrementAndGet()
                    }
                    .subscribeBy(
                            onError = { onError?.invoke(it) },
                            onNext = {
                                audio.id = it.id
                                audio.url = it.url
                            }
                    )
        }
    }

    private fun uploadVideo(form: ApplyForm, onError: ((err: Throwable?) -> Unit)?) {
        val video = form.video ?: return
        // Follows the audio path with a video/mp4 type; the returned id and url overwrite the
        // Attachment in place.
        if (video.id.isEmpty() && video.localPath.isNotEmpty()) {
            pendingUploads.incrementAndGet()
            val file = File(video.localPath)
            val builder = ApiService.FileUploadPart(file.name, file, "video/mp4")
            val run = uploadRun
            api.uploadFile(builder.toPart())
                    .doFinally {
                        if (run == uploadRun) pendingUploads.decrementAndGet()
                    }
                    .subscribeBy(
                            onError = { onError?.invoke(it) },
                            onNext = {
                                video.id = it.id
                                video.url = it.url
                            }
                    )
        }
    }

    /**
     * Nothing starts here; requests begin only through loadTalentInfo and submit.
     */
    override fun start() {
    }
}
