/*
 * Binds RoomOnlineUsersFragment's swipe-refresh layout and RecyclerView from the source view, and
 * clears both fields on unbind, leaving the fragment with no view references.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public final class RoomOnlineUsersFragment_ViewBinding implements Unbinder {
  private RoomOnlineUsersFragment target;

  public RoomOnlineUsersFragment_ViewBinding(RoomOnlineUsersFragment target, View source) {
    this.target = target;

    target.refresher = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresher'", SwipeRefreshLoadingStateLayout.class);
    // The list id must resolve to a RecyclerView, or construction throws with the field name in
    // the message.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    RoomOnlineUsersFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refresher = null;
    target.list = null;
  }
}
