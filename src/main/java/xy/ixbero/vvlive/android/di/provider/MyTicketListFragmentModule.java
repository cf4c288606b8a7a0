/*
 * Declares an AndroidInjector for MyTicketListFragment together with its abstract Builder. The
 * enclosing class has no fields, methods or bindings.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.activities.MyTicketListFragment;

public abstract class MyTicketListFragmentModule {

    public interface Subcomponent extends AndroidInjector<MyTicketListFragment> {
        abstract class Builder extends AndroidInjector.Builder<MyTicketListFragment> {
        }
    }

}
