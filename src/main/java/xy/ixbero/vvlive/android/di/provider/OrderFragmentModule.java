/*
 * Declares an AndroidInjector for OrderFragment with an abstract Builder. The enclosing class
 * holds no bindings of its own.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.order.OrderFragment;

public abstract class OrderFragmentModule {

    public interface Subcomponent extends AndroidInjector<OrderFragment> {
        abstract class Builder extends AndroidInjector.Builder<OrderFragment> {
        }
    }

}
