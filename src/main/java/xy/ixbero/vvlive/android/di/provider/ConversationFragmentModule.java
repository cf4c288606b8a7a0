/*
 * Declares an AndroidInjector for ConversationFragment with an abstract Builder. The enclosing
 * class holds no bindings or members of its own.
 */
package xy.ixbero.vvlive.android.di.provider;

import dagger.android.AndroidInjector;
import xy.ixbero.vvlive.android.ui.im.ConversationFragment;

public abstract class ConversationFragmentModule {

    public interface Subcomponent extends AndroidInjector<ConversationFragment> {
        abstract class Builder extends AndroidInjector.Builder<ConversationFragment> {
        }
    }

}
