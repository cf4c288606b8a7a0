package xy.ixbero.vvlive.android.media.pick

import io.reactivex.functions.Consumer
import java.io.File
import java.io.IOException

/**
 * Moves the finished download from the temporary file to its final place.
 */
internal class FileRenamer(val source: File, val target: File) : Consumer<String> {
    /**
     * Runs on the io thread ahead of the main-thread callback, so the two pauses delay playback by
     * about one second.
     */
    override fun accept(success: String) {
        Thread.sleep(500L)
        if (!source.renameTo(target)) {
            throw IOException("Could not move $source to $target")
        }
        Thread.sleep(500L)
    }
}
