/*
 * Declares two overloaded inject methods, one for SearchActivity and one for AdminAddFragment; the
 * argument's static type picks the overload.
 */
package xy.ixbero.vvlive.android.component

import xy.ixbero.vvlive.android.ui.SearchActivity
import xy.ixbero.vvlive.android.ui.chating.AdminAddFragment

interface SearchAndAdminInjector {
    fun inject(activity: SearchActivity)

    fun inject(fragment: AdminAddFragment)
}
