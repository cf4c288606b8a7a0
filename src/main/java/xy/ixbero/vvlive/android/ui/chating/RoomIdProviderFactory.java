/*
 * Supplies the contribution view that a RoomContributionModule returns from getView, asking the
 * module again on every get call.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RoomIdProviderFactory implements Factory<RoomContributionContract.RoomContributionView> {
    private final RoomContributionModule module;

    public RoomIdProviderFactory(RoomContributionModule module) {
        this.module = module;
    }

    @Override
    public RoomContributionContract.RoomContributionView get() {
        RoomContributionContract.RoomContributionView instance = module.getView();
        // A null view fails here with NullPointerException, before it can be handed to
        // RoomRankPresenter.
        return Preconditions.checkNotNull(instance, "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<RoomContributionContract.RoomContributionView> create(RoomContributionModule module) {
        return new RoomIdProviderFactory(module);
    }
}
