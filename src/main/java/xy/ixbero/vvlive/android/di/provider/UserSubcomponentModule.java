/*
 * Declares an AndroidInjector for FollowListFragment with an abstract Builder. The enclosing class
 * holds no bindings or members.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.user.FollowListFragment;

public abstract class UserSubcomponentModule {

    public interface Subcomponent extends AndroidInjector<FollowListFragment> {
        abstract class Builder extends AndroidInjector.Builder<FollowListFragment> {
        }
    }
}
