/*
 * Exposes a RoomRankPresenter as the RoomContributionPresenter interface by passing it through the
 * module's toPresenter method. Each get obtains a presenter from the wrapped provider. In
 * RoomContributionComponentImpl that provider is an uncached ContributionFactory, so only the
 * caching wrapper around this factory keeps the result single.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContributionPresenterProviderFactory
        implements Factory<RoomContributionContract.RoomContributionPresenter> {
    private final RoomContributionModule module;
    private final Provider<RoomRankPresenter> contributionProvider;

    public ContributionPresenterProviderFactory(
            RoomContributionModule module, Provider<RoomRankPresenter> contributionProvider) {
        this.module = module;
        this.contributionProvider = contributionProvider;
    }

    @Override
    public RoomContributionContract.RoomContributionPresenter get() {
        // If toPresenter returns null, this throws NullPointerException instead of letting the
        // null reach the fragment.
        return Preconditions.checkNotNull(
                module.toPresenter(contributionProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<RoomContributionContract.RoomContributionPresenter> create(
            RoomContributionModule module, Provider<RoomRankPresenter> contributionProvider) {
        return new ContributionPresenterProviderFactory(module, contributionProvider);
    }
}
