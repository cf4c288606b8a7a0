/*
 * Looks up the four views a flowing-list fragment needs in its inflated layout, stores them on the
 * fragment's fields, and clears them again on unbind. The constructor must run after the layout
 * exists. Unbind may run only once: it nulls the stored target, so a second call throws.
 * FlowingFragment_ViewBinding extends this class to add one more view.
 */
package xy.ixbero.vvlive.android.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public class AbsFlowingFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind; its null state marks the binding as spent.
   */
  private AbsFlowingFragment target;

  public AbsFlowingFragment_ViewBinding(AbsFlowingFragment target, View source) {
    this.target = target;

    target.conainter = Utils.findRequiredViewAsType(source, R.id.child_container, "field 'conainter'", ViewGroup.class);
    target.refresher = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresher'", SwipeRefreshLoadingStateLayout.class);
    target.flowList = Utils.findRequiredViewAsType(source, R.id.list, "field 'flowList'", RecyclerView.class);
    target.updateTip = Utils.findRequiredViewAsType(source, R.id.update_tip, "field 'updateTip'", TextView.class);
  }

  @Override
  public void unbind() {
    AbsFlowingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.conainter = null;
    target.refresher = null;
    target.flowList = null;
    target.updateTip = null;
  }
}
