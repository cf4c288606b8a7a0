/*
 * Looks up the drawing fragment's views inside a given root view and stores them in the fragment's
 * fields, then clears those fields on unbind. The constructor fills every field at once, and each
 * lookup is required, so a missing id fails binding. unbind sets the kept target to null before
 * clearing the fields, so a second call throws.
 */
package xy.ixbero.vvlive.android.ui.user.drawmoney;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public class AbsDrawingFragment_ViewBinding implements Unbinder {
  private AbsDrawingFragment target;

  public AbsDrawingFragment_ViewBinding(AbsDrawingFragment target, View source) {
    this.target = target;

    // bankSet and rule stay plain View references; the other fields are cast to their widget types
    // by findRequiredViewAsType.
    target.bankSet = Utils.findRequiredView(source, R.id.bank_set, "field 'bankSet'");
    target.bankName = Utils.findRequiredViewAsType(source, R.id.bank_name, "field 'bankName'", TextView.class);
    target.bankCard = Utils.findRequiredViewAsType(source, R.id.bank_card, "field 'bankCard'", TextView.class);
    target.rule = Utils.findRequiredView(source, R.id.rule, "field 'rule'");
    target.money = Utils.findRequiredViewAsType(source, R.id.money, "field 'money'", EditText.class);
    target.incoming = Utils.findRequiredViewAsType(source, R.id.incoming, "field 'incoming'", TextView.class);
    target.incomingTip = Utils.findRequiredViewAsType(source, R.id.incoming_tip, "field 'incomingTip'", TextView.class);
    target.commit = Utils.findRequiredViewAsType(source, R.id.commit, "field 'commit'", Button.class);
  }

  /**
   * Subclasses must call this after clearing their own fields, as CharmDrawingFragment_ViewBinding
   * does.
   */
  @Override
  @CallSuper
  public void unbind() {
    AbsDrawingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind stop at the check above instead of touching
    // the fragment again.
    this.target = null;

    target.bankSet = null;
    target.bankName = null;
    target.bankCard = null;
    target.rule = null;
    target.money = null;
    target.incoming = null;
    target.incomingTip = null;
    target.commit = null;
  }
}
