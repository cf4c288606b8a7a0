/*
 * Binds the registration screen's phone, password and verify-code inputs, the send and register
 * buttons, the policy text and the bind tip onto the fragment, and nulls all seven on unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelEditLayout;

public final class PhoneRegisterFragment_ViewBinding implements Unbinder {
  private PhoneRegisterFragment target;

  public PhoneRegisterFragment_ViewBinding(PhoneRegisterFragment target, View source) {
    this.target = target;

    // Lookups run in field order; the first id that is missing or has the wrong class throws and
    // stops the rest.
    target.phone = Utils.findRequiredViewAsType(source, R.id.phone, "field 'phone'", LabelEditLayout.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", LabelEditLayout.class);
    target.verify = Utils.findRequiredViewAsType(source, R.id.verify_code, "field 'verify'", LabelEditLayout.class);
    target.sendVerify = Utils.findRequiredViewAsType(source, R.id.send, "field 'sendVerify'", Button.class);
    target.register = Utils.findRequiredViewAsType(source, R.id.register, "field 'register'", Button.class);
    target.policy = Utils.findRequiredViewAsType(source, R.id.policy, "field 'policy'", TextView.class);
    // bindTip comes from the phone_bind_tip id and must be a TextView.
    target.bindTip = Utils.findRequiredViewAsType(source, R.id.phone_bind_tip, "field 'bindTip'", TextView.class);
  }

  @Override
  public void unbind() {
    PhoneRegisterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // After this line target is null, so a second unbind throws.
    this.target = null;

    target.phone = null;
    target.password = null;
    target.verify = null;
    target.sendVerify = null;
    target.register = null;
    target.policy = null;
    target.bindTip = null;
  }
}
