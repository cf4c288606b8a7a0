/*
 * Finds the refresh layout, the list, two buttons and the action panel in the fragment's view tree
 * and assigns them to its fields; unbind nulls the same five fields. Each lookup throws if the id
 * is absent, and each typed lookup also throws if the view has the wrong class.
 */
package xy.ixbero.vvlive.android.ui.talent;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public final class TalentDetailFragment_ViewBinding implements Unbinder {
  private TalentDetailFragment target;

  public TalentDetailFragment_ViewBinding(TalentDetailFragment target, View source) {
    this.target = target;

    target.refresher = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresher'", SwipeRefreshLoadingStateLayout.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.goIm = Utils.findRequiredViewAsType(source, R.id.im, "field 'goIm'", Button.class);
    target.deal = Utils.findRequiredViewAsType(source, R.id.deal, "field 'deal'", Button.class);
    // The action panel is kept as a plain View, so no class check is made on it.
    target.actionPanel = Utils.findRequiredView(source, R.id.action_panel, "field 'actionPanel'");
  }

  @Override
  public void unbind() {
    TalentDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refresher = null;
    target.list = null;
    target.goIm = null;
    target.deal = null;
    target.actionPanel = null;
  }
}
