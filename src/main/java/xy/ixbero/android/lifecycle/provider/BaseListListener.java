/*
 * Combines ConsumerProvider and ErrorHandler and adds a setter receiving the presenter.
 */
package xy.ixbero.android.lifecycle.provider;

import xy.ixbero.android.lifecycle.host.ErrorHandler;

public interface BaseListListener<P> extends ConsumerProvider<P>, ErrorHandler {
    void setPresenter(P presenter);
}
