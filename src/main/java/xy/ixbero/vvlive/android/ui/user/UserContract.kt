package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.Category
import xy.ixbero.vvlive.android.model2.Gallery

interface UserContract {

    interface Presenter : Startable {
        fun setType(type: Category)
        fun submit(form: ApplyForm)
        fun loadTalentInfo()
    }

    /**
     * Host of a Presenter that receives the loaded gallery and errors, each error paired with a
     * flag that is true on failure.
     */
    interface Callback : BaseListListener<Presenter> {
        fun onGalleryLoaded(gallery: Gallery?)
        fun onApplyFinished(failed: Boolean, t: Throwable?)
    }


}
