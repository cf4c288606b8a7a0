/*
 * Declares an AndroidInjector for TalentDetailFragment together with its abstract Builder. The
 * enclosing class has no fields, methods or bindings.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.talent.TalentDetailFragment;

public abstract class TalentDetailFragmentModule {

    public interface Subcomponent extends AndroidInjector<TalentDetailFragment> {
        abstract class Builder extends AndroidInjector.Builder<TalentDetailFragment> {
        }
    }

}
