/*
 * Declares an AndroidInjector for FollowerListActivity together with its abstract Builder. The
 * enclosing class itself has no fields, methods or bindings.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.user.FollowerListActivity;

public abstract class FollowerListActivityModule {

    public interface Subcomponent extends AndroidInjector<FollowerListActivity> {
        abstract class Builder extends AndroidInjector.Builder<FollowerListActivity> {
        }
    }

}
