/*
 * Defines an admin list screen: a view that receives admins as TimeSlot items, and a startable
 * presenter that loads them and reports whether loading.
 */
package xy.ixbero.vvlive.android.ui.chating

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.enums.TimeSlot

interface AdminContract {

    interface AdminView: BaseListListener<AdminPresenter> {

        fun showAdmins(admins: List<TimeSlot>)
    }

    interface AdminPresenter: Startable {

        fun loadAdmins()

        fun isLoading(): Boolean
    }
}
