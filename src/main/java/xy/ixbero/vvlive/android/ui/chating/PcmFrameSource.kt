/*
 * Exposes one lazily created AudioBuffer as both the holder's buffer and its current frame.
 * setBuffer and consumeFrame leave it unchanged, so callers share that single instance.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.media.MediaCodec
import xy.ixbero.vvlive.android.media.music.AudioBufferHolder as MusicDumper

class PcmFrameSource : MusicDumper {

    private val pcmStream by lazy {
        MusicDumper.AudioBuffer(MediaCodec.BufferInfo())
    }

    override fun getBuffer(): MusicDumper.AudioBuffer = pcmStream

    override fun setBuffer(frame: MusicDumper.AudioBuffer) {

    }

    fun currentFrame() = pcmStream

    fun consumeFrame(frame: MusicDumper.AudioBuffer) {

    }

}
