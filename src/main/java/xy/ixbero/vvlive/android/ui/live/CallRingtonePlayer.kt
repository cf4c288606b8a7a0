/*
 * Plays the call.mp3 asset in a loop on the io scheduler. play resets the lazily created
 * MediaPlayer, reopens the asset descriptor and starts looping playback inside a Completable whose
 * cancellation calls stop. stop halts and releases the player if it is playing, closes the
 * descriptor and disposes the subscription.
 */
package xy.ixbero.vvlive.android.ui.live

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger

class CallRingtonePlayer(private val context: Context) {

	private val assets = context.assets
	val player: MediaPlayer by lazy { MediaPlayer() }
	private var descriptor: AssetFileDescriptor? = null
	private var playing: Disposable? = null

	fun play() {
		val completable = Completable.create { e ->
			player.reset()
			// The previous descriptor is closed before a new one is opened, so repeated play calls
			// do not leave one open.
			descriptor?.close()
			descriptor = assets.openFd("call.mp3").also {
				player.setDataSource(it.fileDescriptor, it.startOffset, it.length)
			}
			player.prepare()
			player.isLooping = true
			player.start()
			e.setCancellable { stop() }
		}.subscribeOn(Schedulers.io()).doFinally {
			playing = null
		}
		playing = completable.subscribeBy(onComplete = {})
	}

	fun stop() {
		try {
			if (descriptor != null && player.isPlaying) {
				player.stop()
				player.release()
			}
		} catch (e: Exception) {
			if (Logger.isLogEnabled()) {
				Logger.getDefault().error(Unit.toString(), e)
			}
		}
		descriptor?.close()
		descriptor = null
		playing?.dispose()
		playing = null
	}
}
