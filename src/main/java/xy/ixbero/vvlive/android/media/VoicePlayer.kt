/*
 * Plays a voice clip from a file descriptor on the voice-call stream through one shared
 * MediaPlayer and exposes each playback as a Completable. Subscribing starts proximity handling in
 * SpeakerCtrl, stops whatever was playing and starts the new source. CompletionListener finishes
 * the Completable when the clip ends. Disposal runs CompletionCanceller, which stops playback only
 * if its listener is still the current one. doFinally calls stopProximity however the Completable
 * ends, pairing with the startProximity call.
 */
package xy.ixbero.vvlive.android.media

import android.media.AudioManager
import android.media.MediaPlayer
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.functions.Action
import io.reactivex.functions.Cancellable
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.service.AppComponentHolder
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException

class VoicePlayer private constructor() {

    /**
     * Created on first play, using the application context from AppComponentHolder.
     */
    private val speakerCtrl by lazy {
        val appContext = AppComponentHolder.appc.getContext()
        SpeakerCtrl(appContext)
    }

    private val player by lazy {
        MediaPlayer()
    }

    private var currentTag: String? = null
    private var completionListener : MediaPlayer.OnCompletionListener? = null

    companion object{
        /**
         * PlayOnSubscribe uses this instance directly, so every playback shares one MediaPlayer.
         */
        val instance = VoicePlayer()
    }

    class PlayException(msg: String, error: Throwable) : RuntimeException(msg, error)

    @Throws(IOException::class)
    fun playFile(fs: FileInputStream): Completable {
        /**
         * StreamCloser closes the stream, which owns the descriptor, once the Completable
         * completes, fails or is disposed.
         */
        val fd = fs.getFD()
        return play(fd, "vpdef")
                .doFinally(StreamCloser(fs))
    }

    fun play(fd: FileDescriptor, tag: String): Completable {
        return Completable.create(PlayOnSubscribe(fd, tag))
            .doOnSubscribe { speakerCtrl.startProximity() }
            .doFinally { speakerCtrl.stopProximity()  }
    }

    fun stop() {
        stopPlayback()
    }

    @Synchronized
    @Throws(IOException::class)
    private fun startPlayback(
        descriptor: FileDescriptor,
        tag: String,
        listener: MediaPlayer.OnCompletionListener
    ) {
        // reset clears any earlier source before setDataSource. prepare runs synchronously, so the
        // subscribing thread blocks until the media is ready. A failure here throws before the
        // listener and tag are stored.
        player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
        player.reset()
        player.setDataSource(descriptor)
        player.prepare()

        player.start()

        // The listener is stored after start, so stopPlayback can invoke it by hand to end the
        // Completable of an interrupted clip.
        player.setOnCompletionListener(listener)
        currentTag = tag
        completionListener = listener
    }

    @Synchronized
    private fun stopPlayback() {
        // The current listener fires before the player stops, so its Completable completes. An
        // idle player only has its tag cleared.
        if (player.isPlaying()) {
            completionListener?.onCompletion(player)
            player.stop()
        }
        currentTag = null
    }

    private class StreamCloser(private val stream: FileInputStream) : Action {
        override fun run() {
            try {
                stream.close()

                if (Logger.isLogEnabled()) Logger.getDefault().debug("close the File stream. 1")
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
    }

    private class PlayOnSubscribe(private val descriptor: FileDescriptor, val tag: String) :
            CompletableOnSubscribe {

        override fun subscribe(emitter: CompletableEmitter) {
            val voicePlayer = VoicePlayer.instance
            // The Cancellable is set before stopPlayback, so a clip still playing for another
            // subscriber is ended through that subscriber's listener, which completes its
            // Completable.
            if(!emitter.isDisposed()) {
                val listener = CompletionListener(voicePlayer, emitter)
                emitter.setCancellable(CompletionCanceller(voicePlayer, listener))

                voicePlayer.stopPlayback()
                try {
                    voicePlayer.startPlayback(descriptor, tag, listener)
                } catch (e1: Exception) {
                    // Thrown out of subscribe, so Completable.create delivers it as onError, after
                    // which doFinally still stops proximity handling and closes the stream.
                    throw PlayException("play voice fail. [$tag]", e1)
                }
            }
        }

        private inner class CompletionListener(private val voicePlayer: VoicePlayer, private val emitter: CompletableEmitter): MediaPlayer.OnCompletionListener {

            override fun onCompletion(player: MediaPlayer?) {
                if (Logger.isLogEnabled()) Logger.getDefault().debug("voice $tag play done!!")

                // Detaches the player's hook only while this listener is still the current one, so
                // an older playback finishing never removes a newer clip's listener.
                if(voicePlayer.completionListener == this) {
                    voicePlayer.player.setOnCompletionListener(null)
                    voicePlayer.completionListener = null
                }

                if(!emitter.isDisposed()) {
                    emitter.onComplete()
                }
            }
        }

        private class CompletionCanceller(private val voicePlayer: VoicePlayer, private val listener: CompletionListener): Cancellable {

            /**
             * When a finished clip is disposed, its listener was already cleared, so nothing is
             * stopped. For a clip still playing, the hook is removed first, so stopPlayback finds
             * no listener to fire and just stops the player.
             */
            override fun cancel() {
                if(voicePlayer.completionListener == listener) {
                    voicePlayer.player.setOnCompletionListener(null)
                    voicePlayer.completionListener = null
                    voicePlayer.stopPlayback()
                }
            }

        }
    }
}
