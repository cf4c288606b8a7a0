/*
 * Hosts a single room list fragment, paired with its presenter before being handed to the base
 * activity.
 */
package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.SingleFragmentActivity

class ChatingRoomListActivity : SingleFragmentActivity() {
    override fun createFragment(): LazyFragment {
        return createRoomListFragment()
    }

    fun createRoomListFragment(): RoomListFragment {
        val fragment = RoomListFragment()
        // Built with the fragment before it is returned; the presenter's reference is not kept
        // here.
        RoomListPresenterImpl(fragment)
        return fragment
    }
}
