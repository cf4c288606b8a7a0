/*
 * Shows and plays one video whose location and optional item arrive through ObjectCache, then lets
 * the user pick that item. onActivityReady chooses how to play it: an http location is downloaded
 * into the video cache and played from the file, a value with a path separator is played as a
 * path, and anything else is parsed as a URI. PlayerListener drives the play button, Progress
 * moves download progress to the bar, and selectVideo checks the picker's filter before posting a
 * VideoSelectedEvent on RxBus and closing.
 */
package xy.ixbero.vvlive.android.media.pick

import android.content.DialogInterface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.VideoView
import butterknife.BindView
import butterknife.ButterKnife
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.download.FileDownloader
import xy.ixbero.android.download.HttpClientFactory
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.download.ProgressListener
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.service.AppComponentHolder

class VideoPreviewFragment : LazyFragment() {
    @BindView(R.id.video)
    lateinit var videoView: VideoView
    @BindView(R.id.preview)
    lateinit var preview: ImageView
    @BindView(R.id.play)
    lateinit var play: ImageButton
    @BindView(R.id.progress)
    lateinit var progress: ProgressBar

    /**
     * passed in through [ObjectCache]
     */
    private var videoItem: VideoPickerTypes.VideoItem? = null
    /**
     * Empty means the key was absent from ObjectCache or its value was not a String.
     */
    private var videoUri = ""
    private var previewUri = ""
    private var videoKey = ""

    /**
     * True from the start of loadOrDownload until playFromPath runs. While it is true, a tap on
     * the play button restarts loadOrDownload instead of toggling playback.
     */
    private var downloading = false
    private val playerListener = PlayerListener()
    /**
     * One instance serves every download attempt, so its scheduled flag and its value carry over
     * between retries.
     */
    private val progressListener by lazy { Progress() }

    private fun hasVideoItem() = videoItem != null

    override fun getLayoutId() = R.layout.layout_video_preview

    override fun initData() {
        rootView?.let {
            ButterKnife.bind(this, it)
            play.setOnClickListener {
                if (downloading) {
                    /**
                     * try again or reload
                     */
                    loadOrDownload()
                } else if (!playerListener.isActive) {
                    playerListener.play()
                } else {
                    playerListener.stop()
                }
            }
            // The button stays disabled until playFromPath has something playable.
            play.isEnabled = false
            progress.visibility = View.GONE

            videoView.setOnCompletionListener(playerListener)
            videoView.setOnErrorListener(playerListener)
        }
    }

    override fun onActivityReady(savedInstance: Bundle?) {
        super.onActivityReady(savedInstance)
        ObjectCache.getInstance().run {
            videoItem = get("videoItem") as? VideoPickerTypes.VideoItem
            videoUri = get("videoUri") as? String ?: ""
            previewUri = get("videoPreviewUri") as? String ?: ""
            videoKey = get("videoKey") as? String ?: ""
        }
        // With no explicit URI the item's path is used. For example, an item with path
        // /sdcard/a.mp4 is played from that file.
        if (videoUri.isEmpty()) {
            videoItem?.run {
                videoUri = path
            }
        }

        (activity as? VideoPreviewActivity)?.apply {
            toolbar
            if (videoItem == null) {
                supportActionBar?.title = "预览"
            } else {
                supportActionBar?.title = "预览(${videoItem?.title})"
            }
            bringToolbarToFront()
            // selectVideo does nothing without an item, so the confirm control is hidden.
            if (!hasVideoItem()) {
                selectionOk.visibility = View.GONE
            }
        }
        if (videoUri.isEmpty()) {
            activity?.finish()
        } else {
            // previewUri is used first for the cover image. When no preview is given, a non-http
            // video location is loaded into the same ImageView.
            if (previewUri.isNotEmpty()) {
                AppComponentHolder.appc.getGlideRequests().load(previewUri).into(preview)
            } else if (!videoUri.startsWith("http")) {
                AppComponentHolder.appc.getGlideRequests().load(videoUri).into(preview)
            }
            // http values are downloaded first; other values containing the separator go to
            // setVideoPath.
            if (videoUri.startsWith("http")) {
                loadOrDownload()
            } else if (videoUri.contains(File.separatorChar)) {
                playFromPath(videoUri)
            } else {
                playUri(videoUri)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        videoView.suspend()
    }

    private fun playFromPath(uri: String) {
        downloading = false
        play.isEnabled = true
        videoView.setVideoPath(uri)
    }

    private fun playUri(uri: String) {
        videoView.setVideoURI(Uri.parse(uri))
    }

    /**
     * A filter that is missing or already collected counts as acceptance. A rejected item leaves
     * the screen open.
     */
    fun selectVideo(unused: View?) {
        videoItem?.run item@{
            val result = VideoPicker.instance.run {
                callback?.accept(this@item) ?: true
            }
            if (result) {
                RxBus.instance.post(VideoPicker.VideoSelectedEvent(
                    listOf(this@item)))
                activity?.finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (playerListener.isActive) {
            videoView.start()
        }
    }

    override fun onPause() {
        super.onPause()
        videoView.pause()
    }

    /**
     * isActive becomes true on the first play and false after completion or an error. onResume
     * restarts playback only while it is true.
     */
    private inner class PlayerListener : MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        var isActive = false
            private set

        fun play() {
            preview.visibility = View.GONE
            play.visibility = View.GONE
            if (!isActive) {
                videoView.start()
                isActive = true
            }
        }

        fun stop() {
            videoView.stopPlayback()
            play.visibility = View.VISIBLE
        }

        override fun onCompletion(mp: MediaPlayer?) {
            isActive = false
            play.visibility = View.VISIBLE
        }

        override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
            isActive = false
            play.visibility = View.VISIBLE
            CustomDialog.Builder(context)
                .setTitle(R.string.dialog_title_tip)
                .setMessage("无法播放视频！($what)")
                .setPositiveButton("退出", DialogInterface.OnClickListener { _, _ ->
                    activity?.finish()
                })
                .show()
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true
        }
    }

    /**
     * Updates the bar through the app's main handler. While an update is queued, the scheduled
     * flag makes new reports skip posting, but the completed report is posted regardless.
     */
    private inner class Progress : Runnable, ProgressListener {
        private var scheduled = false
        private var percent = 0
        val intervalMs = 1000L

        override fun onProgress(current: Long, total: Long, completed: Boolean) {
            if (!scheduled) {
                scheduled = true
                percent = computePercent(current, total)

                AppComponentHolder.appc.getMainHandler().post(this)
            }
            if (completed) {
                // On completion the bar is set to its max of 1000, the value loadOrDownload gives
                // it.
                percent = intervalMs.toInt()
                AppComponentHolder.appc.getMainHandler().post(this)
            }
        }

        override fun run() {
            scheduled = true
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("down video progress: $percent")
            }

            progress.progress = percent
            scheduled = false
        }

        /**
         * Scales to the bar's range of intervalMs. For example, current 3,000,000 of total
         * 12,000,000 gives 1000 * 3,000,000 / 12,000,000 = 250, and a total of zero or less gives
         * 0.
         */
        fun computePercent(current: Long, total: Long) : Int {
            return if (total <= 0L) 0 else
                (intervalMs * current / total).toInt()
        }
    }

    /**
     * Names the cache file from videoKey with separators replaced, so key a/b gives a_b.mp4.
     * Without a key it uses the URI's hash, for example v_12345.mp4. A file already in the cache
     * is played at once, with no download.
     */
    private fun loadOrDownload() {
        downloading = true
        val fileName = "${if (videoKey.isNotEmpty()) {
            videoKey.replace("${File.separator}", "_")
        } else {
            "v_${videoUri.hashCode()}"
        }}.mp4"
        val target = CacheDirs.getVideoFile(fileName)

        if (target.exists()) {
            playFromPath(target.absolutePath)
            // By now downloading is already false, so this click goes to PlayerListener.play.
            rootView?.post {
                play.performClick()
            }
        } else {
            progress.max = progressListener.intervalMs.toInt()
            val client = HttpClientFactory.create(true, false)
            // The download writes to a temp path, and target only appears once FileRenamer moves
            // the file there.
            val tempFile = CacheDirs.getTempPath(target.absolutePath)
            val tracker = progressListener
            val downloader = FileDownloader(client, videoUri,
                tempFile.absolutePath, null, tracker)
            // doOnNext comes before observeOn, so FileRenamer's move and its sleeps run on the io
            // thread, and a failed move throws into onError. onError enables the button again
            // while downloading stays true, so a tap retries the download.
            Observable.create(downloader)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .doOnNext(FileRenamer(tempFile, target))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onStart = {
                    play.isEnabled = false
                    tip("加载中...")
                    progress.progress = 0
                    progress.visibility = View.VISIBLE
                }, onError = {
                    play.isEnabled = true
                    tip("视频加载失败")
                    progress.visibility = View.GONE
                }, onNext = {
                    playFromPath(target.absolutePath)
                    progress.visibility = View.GONE
                    rootView?.post {
                        play.performClick()
                    }
                })
        }
    }

    companion object

}
