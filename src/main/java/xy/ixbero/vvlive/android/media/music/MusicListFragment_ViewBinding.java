/*
 * Finds the refresh layout and the RecyclerView in a MusicListFragment's inflated view and stores
 * them in its fields. unbind() sets both fields back to null.
 */
package xy.ixbero.vvlive.android.media.music;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public class MusicListFragment_ViewBinding implements Unbinder {
  private MusicListFragment target;

  public MusicListFragment_ViewBinding(MusicListFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type, so the
    // layout must hold both views.
    target.refresher = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresher'", SwipeRefreshLoadingStateLayout.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MusicListFragment target = this.target;
    // The first unbind nulls target, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refresher = null;
    target.list = null;
  }
}
