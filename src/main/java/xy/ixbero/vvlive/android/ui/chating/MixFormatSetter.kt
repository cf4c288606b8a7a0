/*
 * Applies an audio data format for a given index to the current AV context's audio control,
 * returning true when that control exists and false when it does not.
 */
package xy.ixbero.vvlive.android.ui.chating

import com.tencent.av.sdk.AVAudioCtrl
import com.tencent.ilivesdk.ILiveSDK
import java.util.concurrent.Callable

internal class MixFormatSetter(private val index: Int, private val desc: AVAudioCtrl.AudioFrameDesc) : Callable<Boolean> {


    fun applyFormat(): Boolean {
        val ctrl = ILiveSDK.getInstance().avContext?.audioCtrl
        if (ctrl != null) {
            ctrl.setAudioDataFormat(index, desc);
            return true;
        } else {
            return false;
        }
    }

    override fun call(): Boolean {
        return applyFormat();
    }
}
