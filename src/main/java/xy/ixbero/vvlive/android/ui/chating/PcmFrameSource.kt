package xy.ixbero.vvlive.android.ui.chating

import android.media.MediaCodec
import xy.ixbero.vvlive.android.media.music.MusicDumper

class PcmFrameSource : MusicDumper {

    /**
     * Created on first access. getBuffer and currentFrame always return this one shared stream.
     */
    private val pcmStream by lazy {
        MusicDumper.MusicPCMStream(MediaCodec.BufferInfo())
    }

    override fun getBuffer(): MusicDumper.MusicPCMStream = pcmStream

    override fun setBuffer(frame: MusicDumper.MusicPCMStream) {

    }

    fun currentFrame() = pcmStream

    fun consumeFrame(frame: MusicDumper.MusicPCMStream) {

    }

}
