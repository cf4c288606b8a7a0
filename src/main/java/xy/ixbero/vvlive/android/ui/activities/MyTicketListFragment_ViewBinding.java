/*
 * Extends the ticket list binding. The superclass constructor binds list first, then this one
 * binds the swipe-refresh layout into refresh, looking both up in the same source view.
 */
package xy.ixbero.vvlive.android.ui.activities;

import android.view.View;

import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public final class MyTicketListFragment_ViewBinding extends AbsTicketsFragment_ViewBinding {
  private MyTicketListFragment target;

  public MyTicketListFragment_ViewBinding(MyTicketListFragment target, View source) {
    super(target, source);
    this.target = target;

    target.refresh = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresh'", SwipeRefreshLoadingStateLayout.class);
  }
}
