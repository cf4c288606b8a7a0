/*
 * Adds two text views for the charm fragment on top of the base drawing binding. The superclass
 * constructor binds the shared fields first. unbind clears this class's two fields, then delegates
 * to the superclass.
 */
package xy.ixbero.vvlive.android.ui.user.drawmoney;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class CharmDrawingFragment_ViewBinding extends AbsDrawingFragment_ViewBinding {
  private CharmDrawingFragment target;

  public CharmDrawingFragment_ViewBinding(CharmDrawingFragment target, View source) {
    super(target, source);
    this.target = target;

    target.totalDraw = Utils.findRequiredViewAsType(source, R.id.total_draw, "field 'totalDraw'", TextView.class);
    target.fullRmb = Utils.findRequiredViewAsType(source, R.id.full_rmb, "field 'fullRmb'", TextView.class);
  }

  @Override
  public void unbind() {
    CharmDrawingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.totalDraw = null;
    target.fullRmb = null;

    // Runs last, so the shared fields are cleared and the base class's own already-cleared check
    // also runs.
    super.unbind();
  }
}
