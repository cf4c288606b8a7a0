/*
 * Supplies the admin view held by an AdminModule, asking the module again on every get call.
 */
package xy.ixbero.vvlive.android.ui.chating;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdminModuleProvideFactory implements Factory<AdminContract.AdminView> {
    private final AdminModule module;

    public AdminModuleProvideFactory(AdminModule module) {
        this.module = module;
    }

    @Override
    public AdminContract.AdminView get() {
        AdminContract.AdminView instance = module.getView();
        // A null view from the module is rejected here with NullPointerException, so it never
        // reaches the presenters.
        return Preconditions.checkNotNull(
                instance, "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<AdminContract.AdminView> create(AdminModule module) {
        return new AdminModuleProvideFactory(module);
    }
}
