/*
 * Declares an AndroidInjector for PayFragment with an abstract Builder. The enclosing class holds
 * no bindings of its own.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.order.PayFragment;

public abstract class PayFragmentModule {

    public interface Subcomponent extends AndroidInjector<PayFragment> {
        abstract class Builder extends AndroidInjector.Builder<PayFragment> {
        }
    }

}
