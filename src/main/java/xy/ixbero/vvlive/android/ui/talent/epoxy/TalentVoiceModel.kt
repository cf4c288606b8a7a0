/*
 * Renders one talent's voice clip row in an Epoxy list. bind shows the clip length, sizes the play
 * view from the clip length and makes the play view start playback when clicked. The player is
 * created on the first click that finds a voice, and this model then reuses it.
 */
package xy.ixbero.vvlive.android.ui.talent.epoxy

import android.view.View
import android.widget.TextView
import butterknife.ButterKnife
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.lottie.LottieAnimationView
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer

class TalentVoiceModel(val talent: ServiceItem) : EpoxyModelWithHolder<TalentVoiceModel.TalentVoiceHolder>() {

    // Created on first use.
    private val voiceEffect by lazy { AudioEffectPlayer() }

    override fun getDefaultLayout(): Int {
        return R.layout.inc_item_talent_voice
    }

    // Each item fills the whole row.
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }

    override fun createNewHolder(): TalentVoiceHolder {
        return TalentVoiceHolder()
    }

    override fun bind(holder: TalentVoiceHolder) {
        super.bind(holder)

        // The text is cleared first so a recycled holder does not keep an earlier row's duration
        // when this talent has no voice.
        holder.time.text = ""
        talent.voice?.let {
            // For example, a lengthInSeconds of 15 shows as 15".
            holder.time.text = "${it.lengthInSeconds}\""
        }

        // With no voice, the length passed is 0.
        val len = talent.voice?.length ?: 0
        AudioEffectPlayer.applySizeConstraint(AudioEffectPlayer.defaultMax, AudioEffectPlayer.defaultMin, len, holder.play)

        holder.play.setOnClickListener {
            // The voice is read again at click time, and with none the click does nothing. One
            // AudioEffectPlayer per model is reused across clicks.
            talent.voice?.let {
                voiceEffect.load(it.url, holder.playAnim).play()
            }
        }
    }

    class TalentVoiceHolder : EpoxyHolder() {

        /**
         * bindView sets these fields, and reading any of them before that throws.
         */
        lateinit var play: View
        lateinit var playAnim: LottieAnimationView
        lateinit var time: TextView

        override fun bindView(view: View) {
            play = ButterKnife.findById(view, R.id.play)
            playAnim = ButterKnife.findById(view, R.id.voice_play)
            time = ButterKnife.findById(view, R.id.time)
        }
    }
}
