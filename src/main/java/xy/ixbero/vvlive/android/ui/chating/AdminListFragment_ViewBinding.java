/*
 * Binds AdminListFragment's swipe-refresh layout and RecyclerView from the source view by id, and
 * releases both on unbind.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public final class AdminListFragment_ViewBinding implements Unbinder {
  private AdminListFragment target;

  public AdminListFragment_ViewBinding(AdminListFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type; the quoted field name appears in that error.
    target.refresher = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresher'", SwipeRefreshLoadingStateLayout.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AdminListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refresher = null;
    target.list = null;
  }
}
