/*
 * Pairs a people list view, which receives UserLocation lists with a flag, with a startable,
 * visibility-aware presenter that loads more people and reports whether loading is in progress.
 */
package xy.ixbero.vvlive.android.ui

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.callback.VisibilityListener
import xy.ixbero.vvlive.android.model2.UserLocation

interface PeopleContract {
    interface PeopleListView : BaseListListener<PeopleContract.PeoplePresenter> {
        fun showPeople(
            people: List<UserLocation>,
            flag: Boolean
        )
    }

    interface PeoplePresenter : Startable, VisibilityListener {
        fun loadNextPeople(flag: Boolean = false, value: Int = -1)

        fun isLoading(): Boolean
    }
}
