/*
 * Butter Knife binding for NearbyFragment that assigns the refresh layout and the RecyclerView
 * from source, and unbind nulls them so the fragment releases both views.
 */
package xy.ixbero.vvlive.android.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public final class NearbyFragment_ViewBinding implements Unbinder {
  private NearbyFragment target;

  public NearbyFragment_ViewBinding(NearbyFragment target, View source) {
    this.target = target;

    target.refresher = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresher'", SwipeRefreshLoadingStateLayout.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    NearbyFragment target = this.target;
    // Throws on a repeated unbind: target is set to null before the fields are cleared, so a
    // second call finds nothing to release.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refresher = null;
    target.list = null;
  }
}
