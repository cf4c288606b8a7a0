/*
 * Keeps one shared entry point that starts the picker or preview screen and holds an optional
 * filter checked when a video is chosen. The filter is held only weakly, so the caller must keep
 * its own reference to it. launchPreview passes its arguments to the preview screen through
 * ObjectCache rather than through intent extras.
 */
package xy.ixbero.vvlive.android.media.pick

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.jetbrains.anko.intentFor
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.service.AppComponentHolder
import java.lang.ref.WeakReference

class VideoPicker private constructor() {

    interface VideoFilter {
        fun accept(video: VideoPickerTypes.VideoItem): Boolean
    }

    class VideoSelectedEvent(val videos: List<VideoPickerTypes.VideoItem>)

    private var callbackRef: WeakReference<VideoFilter>? = null

    /**
     * Null drops the filter. A filter equal to the one already held is kept as is, and any other
     * filter replaces it.
     */
    fun setCallback(callback: VideoFilter?) {
        if (callback == null) {
            callbackRef?.clear()
            callbackRef = null
        } else {
            if (this.callback != callback) {
                callbackRef?.clear()
                callbackRef = WeakReference(callback)
            }
        }
    }

    val callback: VideoFilter?
        get() = callbackRef?.get()

    fun launchPicker(context: Context?) {
        (context ?: AppComponentHolder.appc.getContext()).run {
            val intent = intentFor<VideoPickerActivity>()
            // Starting an activity from a non-Activity context needs a new task, and the
            // application context used when none is given is such a context.
            if (this !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        }
    }

    fun launchPreview(context: Context?, previewUri: String, videoUri: String, videoKey: String?) {
        (context ?: AppComponentHolder.appc.getContext()).run {
            ObjectCache.getInstance().put("videoPreviewUri", previewUri)
            ObjectCache.getInstance().put("videoUri", videoUri)
            if (!videoKey.isNullOrEmpty()) {
                ObjectCache.getInstance().put("videoKey", videoKey!!)
            }

            val intent = intentFor<VideoPreviewActivity>()
            if (this !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        }
    }

    companion object {
        /**
         * Created on first access by Kotlin's lazy, which is synchronized by default.
         */
        val instance by lazy { VideoPicker() }
    }
}
