/*
 * Binds five labelled input layouts from the account fragment's root view into its fields and
 * clears them again on unbind. Every lookup is required, so the root view must contain each listed
 * id. unbind is meant to run once: it nulls target first, so a second call throws.
 */
package xy.ixbero.vvlive.android.ui.user.drawmoney;

import android.support.annotation.CallSuper;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelEditLayout;

public final class DrawingAccountFragment_ViewBinding implements Unbinder {
  private DrawingAccountFragment target;

  public DrawingAccountFragment_ViewBinding(DrawingAccountFragment target, View source) {
    this.target = target;

    target.bankName = Utils.findRequiredViewAsType(source, R.id.bank_name, "field 'bankName'", LabelEditLayout.class);
    // The field bankCity is filled from the id bank_in_city, so a search by field name will not
    // find this id.
    target.bankCity = Utils.findRequiredViewAsType(source, R.id.bank_in_city, "field 'bankCity'", LabelEditLayout.class);
    target.bankBranch = Utils.findRequiredViewAsType(source, R.id.bank_branch, "field 'bankBranch'", LabelEditLayout.class);
    target.bankCard = Utils.findRequiredViewAsType(source, R.id.bank_card, "field 'bankCard'", LabelEditLayout.class);
    // Each LabelEditLayout is looked up by its own id and cast without further checks.
    target.verifyCode = Utils.findRequiredViewAsType(source, R.id.verify_code, "field 'verifyCode'", LabelEditLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DrawingAccountFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bankName = null;
    target.bankCity = null;
    target.bankBranch = null;
    target.bankCard = null;
    target.verifyCode = null;
  }
}
