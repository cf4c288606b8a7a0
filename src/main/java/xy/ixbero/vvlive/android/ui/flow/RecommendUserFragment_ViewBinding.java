/*
 * Binds the list and follow button of RecommendUserFragment from its layout and nulls both on
 * unbind. The target reference doubles as the bound flag: unbind clears it first, so a repeated
 * unbind throws instead of silently running again.
 */
package xy.ixbero.vvlive.android.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class RecommendUserFragment_ViewBinding implements Unbinder {
  private RecommendUserFragment target;

  public RecommendUserFragment_ViewBinding(RecommendUserFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.follow = Utils.findRequiredViewAsType(source, R.id.follow, "field 'follow'", Button.class);
  }

  @Override
  public void unbind() {
    RecommendUserFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.follow = null;
  }
}
