/*
 * Passes the contribution presenter to a RoomContributionFragment through its setPresenter method.
 */
package xy.ixbero.vvlive.android.ui.chating;

public final class RoomContributionFragmentInjector {
    public static void injectPresenter(
            RoomContributionFragment instance, RoomContributionContract.RoomContributionPresenter presenter) {
        instance.setPresenter(presenter);
    }
}
