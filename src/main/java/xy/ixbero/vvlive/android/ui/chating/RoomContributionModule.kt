/*
 * Supplies the contribution view and binds RoomRankPresenter as its presenter.
 */
package xy.ixbero.vvlive.android.ui.chating

class RoomContributionModule(val view: RoomContributionContract.RoomContributionView) {

    fun toPresenter(p: RoomRankPresenter): RoomContributionContract.RoomContributionPresenter = p
}
