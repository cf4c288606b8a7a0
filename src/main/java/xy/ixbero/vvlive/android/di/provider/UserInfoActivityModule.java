/*
 * Declares an AndroidInjector for UserInfoActivity with an abstract Builder. The enclosing class
 * holds no bindings or members.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity;

public abstract class UserInfoActivityModule {

    public interface Subcomponent extends AndroidInjector<UserInfoActivity> {
        abstract class Builder extends AndroidInjector.Builder<UserInfoActivity> {
        }
    }

}
