/*
 * Creates a new RoomRankTabsFragment on every call, as a no-argument function.
 */
package xy.ixbero.vvlive.android.ui.chating

object ChatInputFactory : () -> RoomRankTabsFragment {
    override fun invoke(): RoomRankTabsFragment {
        return RoomRankTabsFragment()
    }

}
