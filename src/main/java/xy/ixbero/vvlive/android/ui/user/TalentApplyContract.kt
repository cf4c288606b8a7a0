package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener

/**
 * Presenter actions take no arguments, so the state they need lives in the presenter or view.
 */
interface TalentApplyContract {
    interface Presenter : Startable {
        fun selectImages()
        fun selectAudio()
        fun selectVideo()
        fun submit()
        fun onCancel()
    }

    interface View : BaseListListener<Presenter> {
        val activity3: Activity?
        val maxCount: Int
        fun setProgress(progress: Int)
    }
}
