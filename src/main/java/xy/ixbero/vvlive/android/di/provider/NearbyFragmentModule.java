/*
 * Declares an AndroidInjector for NearbyFragment with an abstract Builder. The enclosing class
 * holds no bindings of its own.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.NearbyFragment;

public abstract class NearbyFragmentModule {

    public interface Subcomponent extends AndroidInjector<NearbyFragment> {
        abstract class Builder extends AndroidInjector.Builder<NearbyFragment> {
        }
    }

}
