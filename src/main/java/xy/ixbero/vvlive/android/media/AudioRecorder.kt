/*
 * Records microphone audio to an AAC-in-MPEG-4 file through one shared MediaRecorder. start()
 * releases any earlier recorder, records to the given path and starts the stopwatch. stop() stops
 * the stopwatch and releases the recorder. filePath is cleared only when start() fails, and both
 * duration and stop() treat an empty path as no recording.
 */
package xy.ixbero.vvlive.android.media

import android.media.MediaRecorder
import app.timing.StopWatch
import xy.ixbero.android.util.Logger

class AudioRecorder private constructor() {

    class RecorderException(msg: String, throwable: Throwable) : Exception(msg, throwable)

    companion object {

        val instance: AudioRecorder = AudioRecorder()
    }

    private var recorder: MediaRecorder? = null
    var filePath = ""
        private set
    private val ccLazy = lazy { StopWatch() }
    private val cc: StopWatch get() = ccLazy.value

    /**
     * Gives whole seconds from the stopwatch. Anything under 1000 ms gives 0, and longer times
     * round to the nearest second, so 1499 ms gives 1 and 1500 ms gives 2.
     */
    val duration: Long get() {
        return if (filePath.isNotEmpty()) {
            val d = cc.elapsed()
            if (d < 1000) d / 1000 else (d + 500) / 1000
        } else {
            0
        }
    }

    @Throws(RecorderException::class)
    fun start(file: String) {

        var rcd = recorder
        if (rcd != null) {
            rcd.release()
            recorder = null
        }

        filePath = file
        try {
            rcd = android.media.MediaRecorder()
            // MediaRecorder needs the source set before the format, and the format set before the
            // encoder and output file.
            rcd.setAudioSource(MediaRecorder.AudioSource.MIC)
            rcd.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rcd.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rcd.setOutputFile(file)
        } catch (e: Exception) {
            // some problem about put env
            filePath = ""

            throw RecorderException("put record env fail.", e)
        }

        recorder = rcd

        try {
            rcd.prepare()
            rcd.start()
            cc.start()
        } catch (e: Exception) {
            // On failure the half-started recorder is released and the path cleared, so stop()
            // returns early and duration reads 0.
            if (Logger.isLogEnabled()) Logger.getDefault().error("prepare fail", e)
            rcd.release()
            recorder = null
            filePath = ""
            throw RecorderException("prepare record fail.", e)
        }
    }

    fun stop() {
        if (filePath.isEmpty()) {
            return
        }

        val rcd: MediaRecorder = recorder ?: return

        cc.stop()
        try {
            // Recordings of one second or less skip stop() and are only released.
            if (cc.elapsed() > 1000) {
                rcd.stop()
            }
            rcd.release()
            if (Logger.isLogEnabled())
                Logger.getDefault().debug("record save at: $filePath")
        } catch (e: Exception) {
            if (Logger.isLogEnabled()) Logger.getDefault().error("release fail", e)
        } finally {
            recorder = null
        }
    }
}
