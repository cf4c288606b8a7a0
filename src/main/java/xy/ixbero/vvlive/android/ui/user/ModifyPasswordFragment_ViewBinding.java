/*
 * Binds the new and old password input layouts and the commit button onto the fragment, and drops
 * them on unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelEditLayout;

public final class ModifyPasswordFragment_ViewBinding implements Unbinder {
  private ModifyPasswordFragment target;

  public ModifyPasswordFragment_ViewBinding(ModifyPasswordFragment target, View source) {
    this.target = target;

    // The new-password field is looked up before the old one; both ids must resolve to a
    // LabelEditLayout or construction throws.
    target.newPasswd = Utils.findRequiredViewAsType(source, R.id.password_new, "field 'newPasswd'", LabelEditLayout.class);
    target.oldPasswd = Utils.findRequiredViewAsType(source, R.id.password_old, "field 'oldPasswd'", LabelEditLayout.class);
    target.commit = Utils.findRequiredViewAsType(source, R.id.commit, "field 'commit'", Button.class);
  }

  @Override
  public void unbind() {
    ModifyPasswordFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the fragment drop its references to views that are no longer bound.
    target.newPasswd = null;
    target.oldPasswd = null;
    target.commit = null;
  }
}
