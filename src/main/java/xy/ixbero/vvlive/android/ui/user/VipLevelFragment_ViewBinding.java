package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import xy.ixbero.vvlive.android.R;

/**
 * Binds seven level views; unbind nulls them all and throws IllegalStateException on a second
 * call.
 */
public final class VipLevelFragment_ViewBinding implements Unbinder {
  private VipLevelFragment target;

  public VipLevelFragment_ViewBinding(VipLevelFragment target, View source) {
    this.target = target;

    target.level = butterknife.a.a_2.b(source, R.id.level, "field 'level'", TextView.class);
    // deposit and progress take no class argument, while the five TextViews pass TextView.class.
    target.deposit = butterknife.a.a_2.a(source, R.id.deposit, "field 'deposit'");
    // cost comes from R.id.level_cost.
    target.cost = butterknife.a.a_2.b(source, R.id.level_cost, "field 'cost'", TextView.class);
    target.baseLevel = butterknife.a.a_2.b(source, R.id.base_level, "field 'baseLevel'", TextView.class);
    target.toLevel = butterknife.a.a_2.b(source, R.id.to_level, "field 'toLevel'", TextView.class);
    target.progress = butterknife.a.a_2.a(source, R.id.progress, "field 'progress'");
    target.announcement = butterknife.a.a_2.b(source, R.id.announcement, "field 'announcement'", TextView.class);
  }

  @Override
  public void unbind() {
    VipLevelFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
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
