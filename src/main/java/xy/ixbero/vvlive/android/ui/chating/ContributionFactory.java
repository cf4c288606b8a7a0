/*
 * Builds a new RoomRankPresenter on every get call, constructing it from the current room id and
 * the contribution view. Nothing is cached here, so any sharing comes from the provider that wraps
 * this factory.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ContributionFactory implements Factory<RoomRankPresenter> {
    private final Provider<String> roomIdProvider;
    private final Provider<RoomContributionContract.RoomContributionView> viewProvider;

    public ContributionFactory(
            Provider<String> roomIdProvider, Provider<RoomContributionContract.RoomContributionView> viewProvider) {
        this.roomIdProvider = roomIdProvider;
        this.viewProvider = viewProvider;
    }

    @Override
    public RoomRankPresenter get() {
        // The providers are read in constructor-argument order, room id first and then the view.
        // Neither value is null-checked in this method.
        RoomRankPresenter presenter =
                new RoomRankPresenter(roomIdProvider.get(), viewProvider.get());
        return presenter;
    }

    public static Factory<RoomRankPresenter> create(
            Provider<String> roomIdProvider, Provider<RoomContributionContract.RoomContributionView> viewProvider) {
        return new ContributionFactory(roomIdProvider, viewProvider);
    }
}
