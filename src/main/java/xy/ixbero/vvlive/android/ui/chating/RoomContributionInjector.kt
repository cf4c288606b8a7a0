/*
 * Declares injection of dependencies into a RoomContributionFragment.
 */
package xy.ixbero.vvlive.android.ui.chating

interface RoomContributionInjector {
    fun inject(fragment: RoomContributionFragment)
}
