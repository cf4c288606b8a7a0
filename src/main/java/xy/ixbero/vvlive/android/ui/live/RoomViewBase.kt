package xy.ixbero.vvlive.android.ui.live

import android.view.View
import xy.ixbero.vvlive.android.model2.ServiceOrder

/**
 * Base for the role-specific room views: it holds the LiveFragment they update and declares hooks
 * for live start, state and order.
 */
abstract class RoomViewBase(val liveFragment: LiveFragment) {

    open fun onViewAttached(rootView: View) {

    }

    abstract fun onLiveStart()
    abstract fun onStateChanged(type: Int, state: Int)

    abstract fun onOrderUpdated(order: ServiceOrder?)
    abstract fun hideOrderPanel()

}
