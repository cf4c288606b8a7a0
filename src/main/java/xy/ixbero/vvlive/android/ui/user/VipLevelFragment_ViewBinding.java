/*
 * Binds the VIP level screen's level, cost and level-range text views, the deposit view, the
 * progress view and the announcement text onto the fragment, and nulls all seven on unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class VipLevelFragment_ViewBinding implements Unbinder {
  private VipLevelFragment target;

  public VipLevelFragment_ViewBinding(VipLevelFragment target, View source) {
    this.target = target;

    target.level = Utils.findRequiredViewAsType(source, R.id.level, "field 'level'", TextView.class);
    // deposit and progress are plain View lookups, so any view class at those ids is accepted.
    target.deposit = Utils.findRequiredView(source, R.id.deposit, "field 'deposit'");
    // cost reads the level_cost id; the typed lookup throws unless a TextView is there.
    target.cost = Utils.findRequiredViewAsType(source, R.id.level_cost, "field 'cost'", TextView.class);
    target.baseLevel = Utils.findRequiredViewAsType(source, R.id.base_level, "field 'baseLevel'", TextView.class);
    target.toLevel = Utils.findRequiredViewAsType(source, R.id.to_level, "field 'toLevel'", TextView.class);
    target.progress = Utils.findRequiredView(source, R.id.progress, "field 'progress'");
    target.announcement = Utils.findRequiredViewAsType(source, R.id.announcement, "field 'announcement'", TextView.class);
  }

  @Override
  public void unbind() {
    VipLevelFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // With target cleared, calling unbind again throws.
    this.target = null;

    target.level = null;
    target.deposit = null;
    target.cost = null;
    target.baseLevel = null;
    target.toLevel = null;
    target.progress = null;
    target.announcement = null;
  }
}
