/*
 * Turns an AdminPresenterImpl into the AdminPresenter interface by passing it through the module's
 * toPresenter method. Each get pulls a presenter from the provider, so whether the result is
 * shared depends on how this factory is wrapped.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AdminPresenterProviderFactory implements Factory<AdminContract.AdminPresenter> {
    private final AdminModule module;

    private final Provider<AdminPresenterImpl> presenterProvider;

    public AdminPresenterProviderFactory(
            AdminModule module, Provider<AdminPresenterImpl> presenterProvider) {
        this.module = module;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public AdminContract.AdminPresenter get() {
        // If toPresenter returns null, this throws NullPointerException with the given message.
        return Preconditions.checkNotNull(
                module.toPresenter(presenterProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AdminContract.AdminPresenter> create(
            AdminModule module, Provider<AdminPresenterImpl> presenterProvider) {
        return new AdminPresenterProviderFactory(module, presenterProvider);
    }
}
