/*
 * Rejects picked videos whose item.duration value is above a fixed byte limit, showing a toast
 * with both sizes formatted, and accepts everything else. It also debug-logs each item it checks
 * when logging is enabled.
 */
package xy.ixbero.vvlive.android.media.pick

import android.text.format.Formatter
import android.widget.Toast
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.media.pick.VideoPickerTypes.VideoItem
import xy.ixbero.vvlive.android.media.pick.VideoPicker.VideoFilter
import xy.ixbero.vvlive.android.service.AppComponentHolder

internal class VideoSizeFilter : VideoFilter {
    /**
     * 20L shl 20 is 20 × 1,048,576 = 20,971,520 bytes.
     */
    private var maxSizeBytes = 20L shl 20

    override fun accept(item: VideoItem): Boolean {
        if (Logger.isLogEnabled()) {
            val log = "Video ${item.title} -- ${item.duration}-- ${Formatter.formatShortFileSize(AppComponentHolder.appc.getContext(), item.duration)} :: ${item.path}"
            Logger.getDefault().debug(log)
        }
        // The test is strictly greater, so a value of exactly 20,971,520 still passes. The toast
        // says the file is too large and shows the current size and the maximum uploadable size.
        if (item.duration > maxSizeBytes) {
            val app = AppComponentHolder.appc.getContext()
            Toast.makeText(app, "文件过大 (当前文件${Formatter.formatShortFileSize(app, item.duration)}, 最大可上传${Formatter.formatShortFileSize(app, maxSizeBytes)})", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
}
