/*
 * Supplies a RoomContributionFragment with a contribution presenter. The Builder requires a
 * RoomContributionModule and a parent ChatRoomComponent. initialize links the parent's room id,
 * the module's view, a factory that builds a RoomRankPresenter from both, and the module's
 * conversion of that object into the presenter interface. The view and the final presenter are
 * cached per component instance, so repeated injections share one presenter, while the room id is
 * read from the parent only when needed.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RoomContributionComponentImpl implements RoomContributionInjector {
    private Provider<String> roomIdProvider;
    private Provider<RoomContributionContract.RoomContributionView> contributionRepositoryProvider;
    private Provider<RoomRankPresenter> contributionFactory;
    private Provider<RoomContributionContract.RoomContributionPresenter> contributionPresenterProvider;

    private RoomContributionComponentImpl(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        // Not cached; every get asks the parent component for the room id again.
        this.roomIdProvider = new RoomIdProvider(builder.component);
        this.contributionRepositoryProvider = DoubleCheck.provider(RoomIdProviderFactory.create(builder.module));
        this.contributionFactory =
                ContributionFactory.create(roomIdProvider, contributionRepositoryProvider);
        // Caching here means the room id and view are read, and RoomRankPresenter is constructed,
        // at most once through this component.
        this.contributionPresenterProvider =
                DoubleCheck.provider(
                        ContributionPresenterProviderFactory.create(
                                builder.module, contributionFactory));
    }

    @Override
    public void inject(RoomContributionFragment fragment) {
        injectRoomContributionFragment(fragment);
    }

    private RoomContributionFragment injectRoomContributionFragment(
            RoomContributionFragment instance) {
        // The first injection triggers the whole provider chain; later injections reuse the cached
        // presenter.
        RoomContributionFragmentInjector.injectPresenter(
                instance, contributionPresenterProvider.get());
        return instance;
    }

    public static final class Builder {
        private RoomContributionModule module;

        private ChatRoomComponent component;

        private Builder() {}

        /**
         * Throws IllegalStateException naming whichever required part is still unset.
         */
        public RoomContributionInjector build() {
            if (module == null) {
                throw new IllegalStateException(
                        RoomContributionModule.class.getCanonicalName() + " must be set");
            }
            if (component == null) {
                throw new IllegalStateException(
                        ChatRoomComponent.class.getCanonicalName() + " must be set");
            }
            return new RoomContributionComponentImpl(this);
        }

        public Builder roomContributionModule(RoomContributionModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder chatRoomComponent(ChatRoomComponent component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

    /**
     * Adapts the parent's getRoomId to a Provider and rejects a null id with NullPointerException.
     */
    private static class RoomIdProvider implements Provider<String> {
        private final ChatRoomComponent component;

        RoomIdProvider(ChatRoomComponent component) {
            this.component = component;
        }

        @Override
        public String get() {
            return Preconditions.checkNotNull(
                    component.getRoomId(), "Cannot return null from a non-@Nullable component method");
        }
    }
}
