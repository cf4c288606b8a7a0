/*
 * Binds RoomContributionFragment's swipe-refresh layout and list from the source view, and nulls
 * both on unbind. It has the same shape as the room list and online user bindings.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public final class RoomContributionFragment_ViewBinding implements Unbinder {
  private RoomContributionFragment target;

  public RoomContributionFragment_ViewBinding(RoomContributionFragment target, View source) {
    this.target = target;

    // The refresh layout is looked up first, so a missing refresh id throws before list is
    // assigned.
    target.refresher = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresher'", SwipeRefreshLoadingStateLayout.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    RoomContributionFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refresher = null;
    target.list = null;
  }
}
