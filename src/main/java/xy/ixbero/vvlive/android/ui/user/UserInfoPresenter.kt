/*
 * Uploads a user's new media and then saves the edited profile. bindUser runs one background
 * Completable that uploads the image, audio and video sources in that order, waiting after each
 * phase for the shared uploadsInProgress counter to return to 0. Each upload writes the returned
 * attachment id and url into its source on the builder. When every phase completes, the remark
 * becomes a level and the builder becomes a request. updateUserInfo saves that request and then
 * reloads the user through UserManager.
 */
package xy.ixbero.vvlive.android.ui.user

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.user.UserManager

class UserInfoPresenter internal constructor(val view: UserContract3.UserView) : UserContract3.UserActions {

    private val api: ApiService = AppComponentHolder.appc.getApi()

    /**
     * Counts uploads started but not yet finished. Each upload increments it before subscribing
     * and decrements it in doFinally, so success and error both bring it back down.
     */
    private val uploadsInProgress = CountingDisposable()
    /**
     * Holds the running bindUser chain. While it is set and not disposed, a run is in flight.
     */
    private var considerUpload: Disposable? = null

    /**
     * Created on first use. The pattern fixes the text format that calculateAge can parse, and
     * parse throws on text that does not match it.
     */
    private val dateFormat by lazy { SimpleDateFormat("yyyy-MM-dd") }

    init {
        view.setPresenter(this)
    }

    override fun start() {
    }

    override fun bindUser(modifier: RelationUserBuilder) {
        view.onLoadStart()

        // A second call while a run is still active returns here without starting a parallel
        // upload, after onLoadStart has already been sent.
        if (considerUpload?.isDisposed == false) {
            if (Logger.isLogEnabled()) Logger.getDefault().warn("uploading disposing")
            return
        }

        considerUpload = Completable.create { emitter ->

            uploadsInProgress.reset()
            // The counter starts at 0, so each awaitValue(0) below waits only for uploads this run
            // started. A phase with nothing to upload passes straight through.
            uploadsInProgress.getAndSet(0)

            if (!emitter.isDisposed) {
                // phase 1
                if (Logger.isLogEnabled()) Logger.getDefault().debug("mod: 1")
                uploadImage(modifier) { err -> if (err != null) emitter.onError(err) }
                // Holds this io thread until the phase's upload finishes. An upload error reaches
                // emitter.onError through the callback, which disposes the emitter, so the
                // isDisposed checks then skip the later phases.
                uploadsInProgress.awaitValue(0)
                if (Logger.isLogEnabled()) Logger.getDefault().debug("mod: 1 -- ok")
            }

            if (!emitter.isDisposed) {
                // phase 2
                if (Logger.isLogEnabled()) Logger.getDefault().debug("mod: 2")
                uploadAudio(modifier) { err -> if (err != null) emitter.onError(err) }
                uploadsInProgress.awaitValue(0)
                if (Logger.isLogEnabled()) Logger.getDefault().debug("mod: 2 -- ok")
            }

            if (!emitter.isDisposed) {
                if (Logger.isLogEnabled()) Logger.getDefault().debug("mod: 3")
                uploadVideo(modifier) { err -> if (err != null) emitter.onError(err) }
                uploadsInProgress.awaitValue(0)
                if (Logger.isLogEnabled()) Logger.getDefault().debug("mod: 3 -- ok")
            }
            if (!emitter.isDisposed) {
                emitter.onComplete()
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view.createConsumer<Any>())
                .doOnComplete {
                    uploadsInProgress.dispose()
                    view.onError(false, null)
                }
                .doFinally { considerUpload = null }
                .subscribeBy({ view.onLoadStart() }, { e ->
                    var err = e
                    // Plain Exceptions that ApiError recognises are wrapped as ApiException before
                    // they reach the view. Other Throwables pass through unchanged.
                    if (err !is ApiException && err is Exception) {
                        val apiError = ApiError.fromException(err)
                        if (apiError != null) {
                            err = ApiException(apiError, err)
                        }
                    }
                    view.onError(true, err)
                }, {
                    view.onError(false, null)
                    // set by remark.
                    val remark = modifier.remark
                    if (!remark.isNullOrEmpty()) {
                        // The remark is read as a yyyy-MM-dd birthday, and the resulting age
                        // becomes the level override. Text in any other format makes parse throw
                        // inside this handler.
                        val level = calculateAge(remark)
                        modifier.levelOverride = level
                    }
                    // Nothing is saved when the view has no user info. Otherwise the builder,
                    // which now holds the uploaded ids, is turned into the request.
                    view.getUserInfo()?.let { updateUserInfo(modifier.toModel(it)) }
                })
    }

    override fun stop() {

    }

    private fun uploadImage(user: RelationUserBuilder, callback: ((Throwable?) -> Unit)?) {
        val avatarSource = user.avatarSource
        avatarSource ?: return
        // Skips a source that already has a server id or has no local file, so a repeated run does
        // not upload the same file again.
        if (!avatarSource.id.isEmpty() || avatarSource.localPath.isEmpty()) {
            return
        }
        // Counted before the request starts, so the caller's awaitValue(0) cannot pass before this
        // upload is included.
        uploadsInProgress.incrementAndGet()
        val avatarFile = File(avatarSource.localPath)
        val uploader = ApiService.FileUploadPart(avatarFile.name, avatarFile, "image/jpeg")

        // On success the attachment id and url are written back into the source. This lets toModel
        // send them, and the id check above then skips the source.
        api.uploadFile(uploader.toPart())
                .doFinally { uploadsInProgress.decrementAndGet() }
                .subscribeBy(onError = { callback?.invoke(it) }, onNext = { attachment ->
                    avatarSource.id = attachment.id
                    avatarSource.url = attachment.url
                })
    }

    private fun uploadAudio(user: RelationUserBuilder, callback: ((Throwable?) -> Unit)?) {
        val coverSource = user.coverSource
        coverSource ?: return
        if (!coverSource.id.isEmpty() || coverSource.localPath.isEmpty()) return

        uploadsInProgress.incrementAndGet()
        val avatarFile = File(coverSource.localPath)
        val uploader = ApiService.FileUploadPart(avatarFile.name, avatarFile, "audio/mp4")

        api.uploadFile(uploader.toPart())
                .doFinally { uploadsInProgress.decrementAndGet() }
                .subscribeBy(onError = { callback?.invoke(it) }, onNext = { attachment ->
                    coverSource.id = attachment.id
                    coverSource.url = attachment.url
                })
    }

    private fun uploadVideo(user: RelationUserBuilder, callback: ((Throwable?) -> Unit)?) {
        val badgeSource = user.badgeSource
        badgeSource ?: return
        if (!badgeSource.id.isEmpty() || badgeSource.localPath.isEmpty()) return

        uploadsInProgress.incrementAndGet()
        val avatarFile = File(badgeSource.localPath)
        // Follows the same flow as uploadImage, for the badge source sent as video/mp4.
        val uploader = ApiService.FileUploadPart(avatarFile.name, avatarFile, "video/mp4")

        api.uploadFile(uploader.toPart())
                .doFinally { uploadsInProgress.decrementAndGet() }
                .subscribeBy(onError = {
                    callback?.invoke(it)
                }, onNext = { attachment ->
                    badgeSource.id = attachment.id
                    badgeSource.url = attachment.url
                })
    }

    /**
     * Counts the birth year as year one: someone born 30 calendar years ago gets 31. Only years
     * are compared, so month and day are ignored. A birthday after now returns 0.
     */
    private fun calculateAge(birthday: String): Int {

        val birthTime = dateFormat.parse(birthday)
        val birth = Calendar.getInstance()
        birth.time = birthTime
        val now = Calendar.getInstance()
        if (now.before(birth)) {
            if (Logger.isLogEnabled()) Logger.getDefault().warn("birthday ($birthday) is after now")
            // 这个时候应该没有岁数啊 ok?
            return 0
        }
        var age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
        age += 1 // the current year counts as well
        return age
    }

    fun updateUserInfo(build: ApiService.UserInfoRequest) {

        // After the change is saved, the user is reloaded before the view refreshes. A failure in
        // either step is reported through onError(true, err).
        api.modifyUserInfo(build.toParams())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy({ view.onLoadStart() }, {
                    var err = it
                    if (err !is ApiException && err is Exception) {
                        val apiError = ApiError.fromException(err)
                        if (apiError != null) {
                            err = ApiException(apiError, err)
                        }
                    }
                    view.onError(true, err)
                }, {
                    // The user is reloaded only after the modify call completes. On success, the
                    // loading state ends with onError(false, null) and the view refreshes.
                    UserManager.instance
                            .refreshUser()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(onError = {
                                var err = it
                                if (err !is ApiException && err is Exception) {
                                    val apiError = ApiError.fromException(err)
                                    if (apiError != null) {
                                        err = ApiException(apiError, err)
                                    }
                                }
                                view.onError(true, err)
                            }, onNext = {
                                view.onError(false, null)
                                view.refresh()
                            })
                })
    }
}
