/*
 * Shows a voice chat message and plays it when the bubble is tapped. bind sets the avatar, a
 * sending indicator for the user's own messages, the duration label and the bubble size. It also
 * points this holder's AudioEffectPlayer at the row's Lottie view, with this holder as its
 * resolver. onClick picks a source in order: the sender's own recorded file, then a cached voice
 * file keyed by the sound's uuid, and otherwise no uri with caching turned on. resolve downloads
 * the sound through MediaDownloader.
 */
package xy.ixbero.vvlive.android.ui.im.message

import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.base.ui.util.DensityUtil
import io.reactivex.Observable
import java.io.File
import xy.ixbero.android.im.MediaDownloader
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.chat.message.SendStatus
import xy.ixbero.android.chat.message.SoundMessage
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.im.ChatItemHolder

class VoiceMessageHolder(itemView: View) : ChatItemHolder(itemView), View.OnClickListener, AudioEffectPlayer.AudioResolver {

	private val sendStateView: View? = itemView.findViewById<View>(R.id.send_state)
	private val timeText: TextView = itemView.findViewById<TextView>(R.id.time)
	private val voiceView: LottieAnimationView = itemView.findViewById<LottieAnimationView>(R.id.voice_play)
	private val bubbleWidth = DensityUtil.dp(64)
	private val halfScreenWidth = UiConfig.deviceWidth / 2
	private val player = AudioEffectPlayer()

	init {
		box?.setOnClickListener(this)
	}

	override fun bind(holder: ChatItemHolder, position: Int, glide: ImageLoader, msg: ChatMessage) {
		super.bind(holder, position, glide, msg)
		// Rows that are not sound messages, or that have no underlying message, get only the base
		// binding.
		if (msg !is SoundMessage || msg.message == null) return
		if (msg.isSelf) {
			val isSending = msg.status == SendStatus.Sending
			sendStateView?.visibility = if (isSending) View.VISIBLE else View.GONE
			loadAvatar(glide)
		} else {
			loadAvatarByUserId(msg.getPeer(), glide)
		}

		msg.soundElem?.let {
			val duration = it.duration
			// The duration is shown with a trailing apostrophe, so 12 becomes "12'".
			timeText.text = "$duration'"

			box?.apply {
				// The duration is passed in milliseconds, so 12 becomes 12000. It goes with half
				// the screen width and the 64dp bubble width.
				AudioEffectPlayer.applySizeConstraint(halfScreenWidth, bubbleWidth, (duration * 1000).toInt(), this)
			}

			player.animationView = voiceView
			player.resolver = this
		}
	}

	override fun onClick(v: View?) {
		val msg = message as? SoundMessage ?: return
		val sound = msg.soundElem ?: return
		// The user's own messages play from the recorded path while that file still exists;
		// otherwise the cache lookup below is used.
		if (msg.isSelf && File(sound.path).exists()) {
			player.uri = sound.path
			player.setCacheEnabled(false)
			player.play()
		} else {
			val localFile = CacheDirs.getVoiceFile(sound.uuid)
			if (localFile.exists()) {
				player.uri = localFile.absolutePath
				player.setCacheEnabled(false)
				player.play()
			} else {
				player.uri = ""
				player.setCacheEnabled(true)
				player.play()
			}
		}
	}

	override fun resolve(url: String, toFile: String): Observable<String> {
		// Fails with a RuntimeException when the bound message is not a sound message or has no
		// sound element.
		val msg = message as? SoundMessage ?: return Observable.error(RuntimeException())
		val sound = msg.soundElem ?: return Observable.error(RuntimeException())
		return MediaDownloader.downloadSound(sound, toFile)
	}
}
