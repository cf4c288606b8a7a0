/*
 * Binds the user-info fragment's list, two action buttons and action panel from its root view into
 * its fields, and clears them on unbind. Every lookup is required. unbind nulls target first, so a
 * repeated call throws.
 */
package xy.ixbero.vvlive.android.ui.user.info;

import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class UserInfoFragment_ViewBinding implements Unbinder {
  private UserInfoFragment target;

  public UserInfoFragment_ViewBinding(UserInfoFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.goIm = Utils.findRequiredViewAsType(source, R.id.goim, "field 'goIm'", Button.class);
    target.deal = Utils.findRequiredViewAsType(source, R.id.deal, "field 'deal'", Button.class);
    // actionPanel stays a plain View with no cast, so any view type under this id is accepted.
    target.actionPanel = Utils.findRequiredView(source, R.id.action_panel, "field 'actionPanel'");
  }

  @Override
  @CallSuper
  public void unbind() {
    UserInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.goIm = null;
    target.deal = null;
    target.actionPanel = null;
  }
}
