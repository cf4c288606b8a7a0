/*
 * Declares an AndroidInjector for UserInfoFragment with an abstract Builder. The enclosing class
 * holds no bindings or members.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.user.info.UserInfoFragment;

public abstract class UserInfoFragmentModule {

    public interface Subcomponent extends AndroidInjector<UserInfoFragment> {
        abstract class Builder extends AndroidInjector.Builder<UserInfoFragment> {
        }
    }

}
