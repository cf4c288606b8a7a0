/*
 * Groups the data and callback types of video picking: VideoItem describes one video, whose path
 * the preview screen plays when no URI is given, and the two callback interfaces report finished
 * loads.
 */
package xy.ixbero.vvlive.android.media.pick

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.arch.lifecycle.host.Cancellable
import xy.ixbero.android.lifecycle.host.ContextHolder
import xy.ixbero.android.lifecycle.provider.BaseListListener

interface VideoPickerTypes {
    class VideoItem {
        var duration = 0L
        var title = ""
        var cover = ""
        var path = ""
        var modifiedTime = 0L
        var sourceType = 0
    }

    interface ResultCallback : Startable {
        fun onFinished(success: Boolean)
    }

    interface VideoListCallback : ContextHolder, BaseListListener<VideoPickerTypes.ResultCallback>, Cancellable {
        fun onVideosLoaded(success: Boolean, list: List<VideoPickerTypes.VideoItem>)
    }

}
