/*
 * Creates a new GiftListFragment on every call, as a no-argument function.
 */
package xy.ixbero.vvlive.android.ui.chating

object GiftListFactory : () -> GiftListFragment {
    override fun invoke(): GiftListFragment {
        return GiftListFragment()
    }
}
