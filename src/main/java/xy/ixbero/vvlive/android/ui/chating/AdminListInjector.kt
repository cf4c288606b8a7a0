/*
 * Declares injection of dependencies into an AdminListFragment.
 */
package xy.ixbero.vvlive.android.ui.chating

interface AdminListInjector {
    fun inject(fragment: AdminListFragment)
}
