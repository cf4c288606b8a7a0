/*
 * Supplies an AdminListFragment with an admin presenter and a chat presenter. The Builder collects
 * an AdminModule and a ChatRoomComponent, and both are required. initialize then chains the
 * providers in order: the module's view, the parent's chat presenter, a factory that builds an
 * AdminPresenterImpl from those two, and the module's conversion of that object into an
 * AdminPresenter. The view and the final admin presenter are cached per component instance, so
 * every fragment injected by the same instance receives the same admin presenter.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AdminListComponentImpl implements AdminListInjector {
    private Provider<AdminContract.AdminView> adminPresenterProvider;

    private Provider<ChatRoomContract.ChatPresenter> adminRepositoryProvider;

    private Provider<AdminPresenterImpl> adminPresenterFactory;

    private Provider<AdminContract.AdminPresenter> adminInteractorProvider;

    private ChatRoomComponent applicationComponent;

    private AdminListComponentImpl(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        // Cached, so the module's view is fetched once and reused by every presenter this
        // component builds.
        this.adminPresenterProvider = DoubleCheck.provider(AdminModuleProvideFactory.create(builder.module));
        // Not cached; each get asks the parent component again.
        this.adminRepositoryProvider = new RepositoryProvider(builder.component);
        this.adminPresenterFactory = AdminInteractorFactory.create(adminPresenterProvider, adminRepositoryProvider);
        // This must follow the lines above because it takes their providers as arguments. Caching
        // it means AdminPresenterImpl is constructed at most once through this path.
        this.adminInteractorProvider = DoubleCheck.provider(AdminPresenterProviderFactory.create(builder.module, adminPresenterFactory));
        this.applicationComponent = builder.component;
    }

    @Override
    public void inject(AdminListFragment fragment) {
        injectAdminListFragment(fragment);
    }

    private AdminListFragment injectAdminListFragment(AdminListFragment instance) {
        AdminListFragmentInjector.injectPresenter(instance, adminInteractorProvider.get());
        // Queries the parent component directly instead of going through adminRepositoryProvider.
        // A null result throws NullPointerException with the given message.
        AdminListFragmentInjector.injectRepository(instance, Preconditions.checkNotNull(applicationComponent.getPresenter(), "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    public static final class Builder {
        private AdminModule module;

        private ChatRoomComponent component;

        private Builder() {

        }

        /**
         * Fails fast with an IllegalStateException that names the missing type if either setter
         * was never called.
         */
        public AdminListInjector build() {
            if (module == null) {
                throw new IllegalStateException(AdminModule.class.getCanonicalName() + " must be set");
            }
            if (component == null) {
                throw new IllegalStateException(ChatRoomComponent.class.getCanonicalName() + " must be set");
            }
            return new AdminListComponentImpl(this);
        }

        public Builder adminModule(AdminModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder chatRoomComponent(ChatRoomComponent component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }
    }

    /**
     * Adapts the parent's getPresenter to a Provider, checking for null on every call.
     */
    private static class RepositoryProvider implements Provider<ChatRoomContract.ChatPresenter> {
        private final ChatRoomComponent component;

        RepositoryProvider(ChatRoomComponent component) {
            this.component = component;
        }

        @Override
        public ChatRoomContract.ChatPresenter get() {
            return Preconditions.checkNotNull(component.getPresenter(), "Cannot return null from a non-@Nullable component method");
        }
    }
}
