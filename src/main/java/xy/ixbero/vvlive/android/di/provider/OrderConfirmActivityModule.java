/*
 * Declares an AndroidInjector for OrderConfirmActivity together with its abstract Builder. The
 * enclosing class has no fields, methods or bindings.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.order.OrderConfirmActivity;

public abstract class OrderConfirmActivityModule {

    public interface Subcomponent extends AndroidInjector<OrderConfirmActivity> {
        abstract class Builder extends AndroidInjector.Builder<OrderConfirmActivity> {
        }
    }

}
