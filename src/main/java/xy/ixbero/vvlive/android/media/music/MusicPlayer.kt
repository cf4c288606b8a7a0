/*
 * Decodes the first audio track that AudioDecoder accepts from a URI and plays it on a background
 * thread, sending decoded PCM both to an optional AudioTrack and to the shared AudioBufferHolder.
 * prepare opens the extractor, picks the track and builds the track, and play then starts a
 * PlaybackTask whose loop feeds samples into the decoder. The task registers itself as the
 * decoder's output listener, so decoded buffers come back through its onOutputBuffer. The calls
 * run in the order prepare, then play: stop cancels the task, and the task releases its media
 * objects itself once its loop ends. The task then reports through onSessionEnded, which stops the
 * player only if that session is still current, and listener callbacks are posted to the main
 * thread.
 */
package xy.ixbero.vvlive.android.media.music

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.support.v4.util.Pools
import xy.ixbero.android.util.Logger
import java.nio.ByteBuffer
import java.util.ArrayDeque

/**
 * The public lifecycle methods are synchronized on the player, so they can't interleave with
 * onSessionEnded or getBufferPool, which the playback thread calls.
 */
class MusicPlayer(
    private val context: Context
) {
    private var audioUri: String? = null
    private var tag: Any? = null
    private var sessionId: String? = null
    private var listener: PlaybackCallback? = null
    private var extractor: MediaExtractor? = null
    private var codec: AudioDecoder? = null
    private var audioTrack: AudioTrack? = null
    private var output: AudioBufferHolder? = null
    private var playing = false
    private var released = false
    /**
     * The setter forwards to the running task, which restarts, creates or stops the track. When
     * this is false at prepare time, no AudioTrack is built, but output still receives data.
     */
    var audioEnabled = true
        set(enabled) {
            field = enabled
            playThread?.setPlaying(enabled)
        }
    /**
     * Start offset in samples, turned into microseconds in prepare and cleared after one use; for
     * example, 88200 samples at 44100 Hz give 2,000,000 us.
     */
    private var seekSamples = 0L
    private var playThread: PlaybackTask? = null
    private var bufferPool: BufferPool? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val callbackRelay = CodecCallbacks()
    private val format = MusicFormat()
    private var volume = 1.0f
    /**
     * Each playback start takes the next value as its session id, so a finishing old task can't
     * stop a newer session.
     */
    private var sessionCounter = 14316

    fun isPlaying(): Boolean = playing

    fun getOutput(): AudioBufferHolder? = output
    fun setOutput(buffer: AudioBufferHolder?) {
        output = buffer
    }

    fun getListener(): PlaybackCallback? = listener

    fun setListener(listener: PlaybackCallback?) {
        this.listener = listener
    }

    /**
     * The value is kept so that tracks created later in run or setPlaying get it; applyVolume
     * ignores negative values.
     */
    fun setVolume(volume: Float) {
        this.volume = volume
        audioTrack?.let { applyVolume(it, volume) }
    }

    @Synchronized
    fun prepare(
        audioUri: String,
        tag: Any?
    ) {
        // stop only detaches a running task's objects, and releasePrepared then frees objects from
        // a prepare that was never played.
        stop()
        releasePrepared()
        this.audioUri = audioUri
        this.tag = tag
        // After release the URI and tag are still stored but nothing is opened, and play refuses a
        // released player.
        if (released) return
        extractor = MediaExtractor().apply {
            setDataSource(context, Uri.parse(audioUri), null)
        }
        extractor?.let { ext ->
            if (Logger.isLogEnabled()) Logger.getDefault().debug("track: ${ext.trackCount}")
            // Every track is deselected first, so that only the chosen one is read.
            for (i in 0 until ext.trackCount) ext.unselectTrack(i)
            for (i in 0 until ext.trackCount) {
                val audioFormat = ext.getTrackFormat(i)
                if (Logger.isLogEnabled()) Logger.getDefault().debug("track: $audioFormat")

                // The first track the decoder factory accepts wins; if none does, codec stays null
                // and play does nothing.
                val codec = AudioDecoder.create(audioFormat) ?: continue
                ext.selectTrack(i)
                this.codec = codec
                val sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                if (seekSamples > 0) {
                    val pos = seekSamples * 1000000 / sampleRate
                    if (Logger.isLogEnabled()) Logger.getDefault().debug("time: $pos")
                    seekSamples = 0
                    ext.seekTo(pos, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                }
                val channelConfig = if (audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
                // The minimum size sizes this track and is saved in format, so a track rebuilt in
                // setPlaying matches it.
                val minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
                if (Logger.isLogEnabled()) Logger.getDefault().debug("music out min buff: $minSize")
                val audioTrack = if (!audioEnabled) null else
                    AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT, minSize,
                        AudioTrack.MODE_STREAM
                    )
                this.format.sampleRate = sampleRate
                this.format.channelNum = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                this.format.bits = 16
                this.format.trackBuffSize = minSize
                this.audioTrack = audioTrack
                break
            }
        }
    }

    @Synchronized
    fun play() {
        if (released) {
            if (Logger.isLogEnabled()) Logger.getDefault().warn("Destroyed player, you need recreate a new instance")
            return
        }

        if (playing) return
        if (extractor == null || codec == null) return

        playing = true

        startPlayback()
    }

    private fun nextSessionId(): String = (++sessionCounter).toString()

    private fun releasePrepared() {
        audioTrack?.release()
        audioTrack = null
        codec?.release()
        codec = null
        extractor?.release()
        extractor = null
    }

    /**
     * The format is copied, so a later prepare that rewrites the shared fields can't change what a
     * running task uses.
     */
    private fun startPlayback() {
        val extractor = extractor ?: return
        val codec = codec ?: return
        val audioTrack = audioTrack
        val sessionId = nextSessionId()
        val playThread = PlaybackTask(
            sessionId,
            extractor,
            codec,
            audioTrack,
            MusicFormat(format.sampleRate, format.channelNum, format.bits, format.trackBuffSize))
        this.sessionId = sessionId
        this.playThread = playThread
        // onPlayStart is posted only after the thread has started.
        Thread(playThread, "musicPlay").start()
        val role = tag
        mainHandler.post { listener?.onPlayStart(role) }
    }

    @Synchronized
    fun stop() {
        if (playing) {
            playing = false
            releaseResources()
            if (Logger.isLogEnabled()) Logger.getDefault().debug("music play finished")
        }
    }

    @Synchronized
    fun release() {
        if (!released) {
            released = true
            stop()
            releasePrepared()
        }
    }

    /**
     * This drops references without releasing them; the task's releaseMedia frees them after its
     * loop exits. The tag is cleared, so onPlayEnd gets the tag captured here.
     */
    private fun releaseResources() {
        val task = playThread
        task?.cancel()
        playThread = null
        audioTrack = null
        val role = tag
        tag = null
        codec?.setOutputListener(null)
        codec = null
        extractor = null
        mainHandler.post { listener?.onPlayEnd(role) }
    }

    // Stops the player only if the ended session is still the current one
    @Synchronized
    private fun onSessionEnded(sessionId: String) {
        if (sessionId == this.sessionId) {
            stop()
        }
    }

    @Synchronized
    private fun getBufferPool(minSize: Int): BufferPool {
        var bp = bufferPool
        if (bp == null || bp.minSize != minSize) {
            bp = BufferPool(minSize)
            bufferPool = bp
        }
        return bp
    }

    /**
     * Before Lollipop the same gain is applied to both channels through setStereoVolume.
     */
    private fun applyVolume(track: AudioTrack, volume: Float) {
        if (volume < 0f) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            track.setVolume(volume)
        } else {
            track.setStereoVolume(volume, volume)
        }
    }

    interface PlaybackCallback {
        fun onPlayStart(tag: Any?)
        fun onPlayEnd(tag: Any?)
    }

    private data class MusicFormat(
        var sampleRate: Int = 0,
        var channelNum: Int = 0,
        var bits: Int = 0,
        var trackBuffSize: Int = 0
    )

    /**
     * Output buffers are forwarded to whichever task is current, and format changes are ignored.
     */
    private inner class CodecCallbacks : AudioDecoder.OutputFormatListener, AudioDecoder.OutputBufferListener {
        override fun onOutputFormatChanged(codec: AudioDecoder, format: MediaFormat) {

        }

        override fun onOutputBuffer(codec: AudioDecoder, info: MediaCodec.BufferInfo, buffer: ByteBuffer) {
            playThread?.onOutputBuffer(codec, info, buffer)
        }
    }

    private inner class PlaybackTask(
        private val sessionId: String,
        private val extractor: MediaExtractor,
        private val codec: AudioDecoder,
        private var audioTrack: AudioTrack?,
        private val format: MusicFormat)
        : io.reactivex.functions.Cancellable, Runnable, AudioDecoder.OutputBufferListener {
        /**
         * Volatile because cancel runs on the caller's thread while the loop reads the flag.
         */
        @Volatile
        private var cancelled = false
        /**
         * Set by setPlaying(true), it makes the next onOutputBuffer write the holder's data to the
         * track instead of the raw buffer.
         */
        private var primed = false

        override fun run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            val audioTrack = audioTrack
            val volume = volume
            if (audioTrack != null) {
                applyVolume(audioTrack, volume)
                audioTrack.play()
            }
            codec.setOutputListener(this)
            // The holder's buffer is reset under its own lock before decoding starts.
            val out = output
            val buffer = out?.getBuffer()
            if (out != null && buffer != null) {
                synchronized(buffer) {
                    buffer.reset()
                }
            }
            val bi = MediaCodec.BufferInfo()
            var now = 0L
            val start = SystemClock.elapsedRealtime()
            while (!cancelled) {
                now = System.currentTimeMillis()
                // A negative sampleTime means the extractor is exhausted, but the loop keeps
                // draining until no output is left.
                val done = extractor.sampleTime < 0
                // The partial-frame flag is masked out, and the extractor advances only when input
                // was accepted, so a rejected sample is offered again on the next pass.
                if (!done && codec.queueInput(extractor, false, extractor.sampleTime, extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME.inv())) {
                    extractor.advance()
                }
                bi.set(0, 0, 0, 0)
                codec.peekOutput(bi)

                if (bi.size <= 0 && done) break

                // Drop output that is already behind the playback clock
                if (bi.presentationTimeUs / 1000 < SystemClock.elapsedRealtime() - start) {
                    // For example, a buffer stamped 2,500,000 us maps to 2500 ms; once more than
                    // 2500 ms have passed since start, it is handed to releaseOutput.
                    codec.releaseOutput(true)
                }

                // Pace the loop to roughly 16 ms per iteration
                val dis = System.currentTimeMillis() - now
                // The wait is on the task's monitor; for example, 5 ms of work leads to an 11 ms
                // wait.
                if (dis < 16) synchronized(this) { (this as java.lang.Object).wait(16 - dis) }
            }

            // Media is freed before reporting, and onSessionEnded calls stop only if this session
            // is still the player's current one.
            releaseMedia()
            onSessionEnded(sessionId)
            if (Logger.isLogEnabled()) Logger.getDefault().info("play done!")
        }

        fun releaseMedia() {
            audioTrack?.apply {
                // The track is stopped only when it is initialized and not already stopped, and
                // errors from stop are ignored.
                if (state != AudioTrack.STATE_UNINITIALIZED && playState != AudioTrack.PLAYSTATE_STOPPED)
                    try { stop() } catch (ignored: Exception) { }
                release()
            }

            codec.apply {
                // The listener is cleared only if it still points at this task.
                if (this.outputListener == this@PlaybackTask)
                    setOutputListener(null)
                release()
            }

            extractor.release()

            // Signals to the holder's buffer that no more data will be written for this session.
            output?.getBuffer()?.finishWriting()
        }

        override fun cancel() {
            if (Logger.isLogEnabled()) Logger.getDefault().debug("codec cancel!")
            cancelled = true
        }

        @Synchronized
        fun setPlaying(playing: Boolean) {
            if (cancelled) return
            val t = audioTrack

            if (playing) {
                if (t != null && t.playState != AudioTrack.PLAYSTATE_PLAYING) t.play()
                else if (t == null) this@MusicPlayer.audioTrack = AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    format.sampleRate, if (format.channelNum == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, format.trackBuffSize,
                    AudioTrack.MODE_STREAM).also {
                    applyVolume(it, volume)
                    it.play()
                    this.audioTrack = it }
                primed = true
            } else if (t != null && t.state != AudioTrack.STATE_UNINITIALIZED && t.playState != AudioTrack.PLAYSTATE_STOPPED) try { t.stop() } catch (ignored: Exception) { }
        }

        override fun onOutputBuffer(codec: AudioDecoder, info: MediaCodec.BufferInfo, buffer: ByteBuffer) {
            output?.let {
                // mark and reset restore the buffer's position after the holder has consumed it,
                // so the same data can still be written to the track.
                buffer.mark()
                val pkt = it.getBuffer()
                if (pkt.isEnabled && Logger.isLogEnabled()) {
                    Logger.getDefault().debug("to play: info [of:${info.offset}, s:${info.size}, p:${info.presentationTimeUs}, f:${info.flags}]; ${buffer.isReadOnly}; ${buffer.remaining()}")
                }
                pkt.bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags)
                pkt.channelNum = format.channelNum
                pkt.bits = format.bits
                pkt.sampleRate = format.sampleRate

                pkt.writeBlocking(buffer)

                it.setBuffer(pkt)
                buffer.reset()

                // Right after re-enabling playback, feed the track from the holder's data
                if (primed) synchronized(pkt) {
                    pkt.getArray()?.let { arr ->
                        if (audioEnabled) audioTrack?.write(arr, 0, pkt.getWritePosition())
                    }
                }
            }

            // On a primed pass the holder's data has already gone to the track, so the raw buffer
            // is only cleared and primed is reset.
            if (primed && output != null) {
                primed = false
                buffer.clear()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, the ByteBuffer is written directly, and writing blocks until
                // info.size bytes are queued.
                if (audioEnabled) audioTrack?.write(buffer, info.size, AudioTrack.WRITE_BLOCKING)
                else buffer.clear()
            } else {
                // Older APIs take only byte arrays, so the data is copied into a pooled array of
                // info.size bytes, which is returned to the pool after the write.
                val pool = getBufferPool(info.size)
                val buf = pool.acquire()
                buffer.get(buf)
                buffer.clear()
                if (audioEnabled) audioTrack?.write(buf, 0, info.size)

                pool.release(buf)
            }
        }
    }

    /**
     * The deque's 4 is only an initial capacity; release always adds, so the pool grows without
     * limit, and acquire allocates when the pool is empty.
     */
    private class BufferPool(val minSize: Int) : Pools.Pool<ByteArray> {
        private val circle = ArrayDeque<ByteArray>(4)
        override fun acquire(): ByteArray {
            return circle.poll() ?: ByteArray(minSize)
        }

        override fun release(instance: ByteArray): Boolean {
            return circle.add(instance)
        }
    }
}
