/*
 * Hands a search presenter to an AdminAddFragment by calling the fragment's setPresenter method.
 */
package xy.ixbero.vvlive.android.ui.chating;

import xy.ixbero.vvlive.android.ui.SearchContract;

public final class AdminAddFragmentInjector {
    public static void injectPresenter(
            AdminAddFragment instance, SearchContract.SearchPresenter presenter) {
        instance.setPresenter(presenter);
    }
}
