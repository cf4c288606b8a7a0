/*
 * Declares an AndroidInjector for MainActivity with an abstract Builder. The enclosing class holds
 * no bindings of its own.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.MainActivity;

public abstract class MainActivityModule {

    public interface Subcomponent extends AndroidInjector<MainActivity> {
        abstract class Builder extends AndroidInjector.Builder<MainActivity> {
        }
    }

}
