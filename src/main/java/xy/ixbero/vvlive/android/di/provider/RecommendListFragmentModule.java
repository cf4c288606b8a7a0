/*
 * Declares an AndroidInjector for RecommendListFragment together with its abstract Builder. The
 * enclosing class has no fields, methods or bindings.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.RecommendListFragment;

public abstract class RecommendListFragmentModule {

    public interface Subcomponent extends AndroidInjector<RecommendListFragment> {
        abstract class Builder extends AndroidInjector.Builder<RecommendListFragment> {
        }
    }

}
