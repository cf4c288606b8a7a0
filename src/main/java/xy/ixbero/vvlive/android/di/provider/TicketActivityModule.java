/*
 * Declares an AndroidInjector for TicketActivity with an abstract Builder. The enclosing class
 * holds no bindings or members.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.activities.TicketActivity;

public abstract class TicketActivityModule {

    public interface Subcomponent extends AndroidInjector<TicketActivity> {
        abstract class Builder extends AndroidInjector.Builder<TicketActivity> {
        }
    }

}
