/*
 * Declares an AndroidInjector for TalentActivity with an abstract Builder. The enclosing class
 * holds no bindings or members.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.talent.TalentActivity;

public abstract class TalentActivityModule {

    public interface Subcomponent extends AndroidInjector<TalentActivity> {
        abstract class Builder extends AndroidInjector.Builder<TalentActivity> {
        }
    }

}
