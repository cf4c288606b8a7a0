/*
 * Plays a short sound effect and runs an optional Lottie animation alongside it. load stores the
 * uri and view. play then either stops a running playback or calls fetchAndPlay, which turns the
 * uri into a local file path, opens the file and hands the stream to VoicePlayer. The subscription
 * is held in disposable until doFinally clears it, so repeated play calls toggle between starting
 * and stopping. The companion sizes a view to a width between two bounds.
 */
package xy.ixbero.vvlive.android.ui

import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.base.ui.util.DensityUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.FileInputStream
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.media.FileFetcher
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.media.VoicePlayer

class AudioEffectPlayer {
    private var tempPath: String
    var isReady: Boolean = false
        private set
    var listener: PlaybackListener? = null
    /**
     * Set only by load; calling play or fetchAndPlay before load throws
     * UninitializedPropertyAccessException.
     */
    lateinit var uri: String
    var animationView: LottieAnimationView? = null
    private var disposable: Disposable? = null

    init {
        this.isReady = true
        this.tempPath = CacheDirs.getTmpFile("audio.tmp").absolutePath
    }

    var resolver: AudioResolver?= null

    private var cacheEnabled = true

    fun setCacheEnabled(cacheEnabled: Boolean) {
        this.cacheEnabled = cacheEnabled
    }

    fun load(uri: String, animationView: LottieAnimationView?): AudioEffectPlayer {
        this.uri = uri
        this.animationView = animationView
        return this
    }

    fun play(): Disposable? {
        var disposable: Disposable? = null
        // A live subscription means playback is running, so this call stops it and returns null
        // instead of starting again.
        if (this.disposable != null && !this.disposable!!.isDisposed) {
            cancel()
        } else {
            disposable = fetchAndPlay()
        }
        return disposable
    }

    fun fetchAndPlay(): Disposable? {
        // With caching on, the resolver produces the local path from uri and tempPath, or
        // FileFetcher does when no resolver is set. With caching off, uri itself is opened as a
        // file path.
        val filePathObservable: Observable<String> = if (this.cacheEnabled) {
            val resolver = this.resolver
            resolver?.resolve(this.uri, this.tempPath)?:FileFetcher.getInstance().fetch(this.uri, this.tempPath)
        } else {
            Observable.just(this.uri)
        }
        val bind = filePathObservable
                .flatMapCompletable { file ->
                    val inputStream = FileInputStream(file)
                    // If the file is missing, FileInputStream throws inside the mapper. That ends
                    // the chain with an error, and doFinally still runs.
                    VoicePlayer.instance.playFile(inputStream)

                }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Runs on completion, error or dispose. Clearing disposable lets the next play
                    // start a new run rather than cancel.
                    this@AudioEffectPlayer.disposable = null
                    if (this@AudioEffectPlayer.animationView != null) {
                        this@AudioEffectPlayer.animationView!!.cancelAnimation()
                        if (this@AudioEffectPlayer.animationView!!.progress != 0f) {
                            this@AudioEffectPlayer.animationView!!.progress= 0f
                        }
                        this@AudioEffectPlayer.animationView!!.cancelAnimation()
                    }
                    if (listener != null) {
                        listener?.onFinished()
                    }
                    // isReady is set to true in init and is not changed here, so the listener is
                    // dropped after every run and must be set again before the next play.
                    if (isReady) {
                        listener = null
                    }
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().debug("finally on voice effect")
                    }
                }
        this.disposable = bind.subscribeBy(onStart = {
            if (animationView != null) {
                animationView!!.playAnimation()
            }
            if (listener != null) {
                listener?.onPlayed()
            }
        }, onComplete = {})
        return disposable
    }

    fun cancel() {
        if (this.disposable != null) {
            this.disposable?.dispose()
            this.disposable = null
        }
    }

    interface PlaybackListener {
        fun onPlayed()

        fun onFinished()
    }

    fun interface AudioResolver {
        fun resolve(url: String, path: String): Observable<String>
    }

    companion object {

        fun applySizeConstraint(parentWidth: Int, minWidth: Int, maxWidth: Int, view: View) {
            // Integer division truncates at each step. For example, maxWidth 650 and parentWidth
            // 1080 give 650/100 = 6 and 6*1080/100 = 64. min(64, 1080) is 64, and the result is
            // the larger of minWidth and 64.
            val min = Math.max(minWidth, Math.min(maxWidth / 100 * parentWidth / 100, parentWidth))
            val wp = view.layoutParams

            if (wp != null) {
                wp.width = min
                view.layoutParams = wp
                view.requestLayout()
            }
        }

        val defaultMin: Int by lazy { DensityUtil.dp(95) }

        /**
         * 60% of the screen width, rounded; 1080 px gives 648.
         */
        val defaultMax: Int by lazy { Math.round(UiConfig.deviceWidth * 0.6f) }

    }
}
