/*
 * Wires the deposit screen's amount list, custom amount input, unit label, payment list and commit
 * button onto the fragment, and nulls them on unbind. Unlike the other bindings here, this class
 * is not final, so it can be extended.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public class AbsDepositFragment_ViewBinding implements Unbinder {
  private AbsDepositFragment target;

  public AbsDepositFragment_ViewBinding(AbsDepositFragment target, View source) {
    this.target = target;

    // Lookups run in field order; a missing id or wrong view class throws and leaves the later
    // fields unassigned.
    target.amountList = Utils.findRequiredViewAsType(source, R.id.amount_list, "field 'amountList'", RecyclerView.class);
    target.customAmount = Utils.findRequiredViewAsType(source, R.id.custom_amount, "field 'customAmount'", EditText.class);
    target.customUnit = Utils.findRequiredViewAsType(source, R.id.custom_unit, "field 'customUnit'", TextView.class);
    target.payList = Utils.findRequiredViewAsType(source, R.id.pay_list, "field 'payList'", RecyclerView.class);
    target.commit = Utils.findRequiredViewAsType(source, R.id.commit, "field 'commit'", Button.class);
  }

  @Override
  public void unbind() {
    AbsDepositFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.amountList = null;
    target.customAmount = null;
    target.customUnit = null;
    target.payList = null;
    target.commit = null;
  }
}
