/*
 * Binds the phone, password and verify-code inputs, the send and register buttons and the policy
 * text onto the fragment, and nulls them on unbind. Its fields and ids match the phone
 * registration binding, except that this one has no bind tip.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelEditLayout;

public final class PhoneForgetPasswdFragment_ViewBinding implements Unbinder {
  private PhoneForgetPasswdFragment target;

  public PhoneForgetPasswdFragment_ViewBinding(PhoneForgetPasswdFragment target, View source) {
    this.target = target;

    target.phone = Utils.findRequiredViewAsType(source, R.id.phone, "field 'phone'", LabelEditLayout.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", LabelEditLayout.class);
    // The verify field reads from verify_code and sendVerify from send, so field names and ids do
    // not match one to one.
    target.verify = Utils.findRequiredViewAsType(source, R.id.verify_code, "field 'verify'", LabelEditLayout.class);
    target.sendVerify = Utils.findRequiredViewAsType(source, R.id.send, "field 'sendVerify'", Button.class);
    target.register = Utils.findRequiredViewAsType(source, R.id.register, "field 'register'", Button.class);
    target.policy = Utils.findRequiredViewAsType(source, R.id.policy, "field 'policy'", TextView.class);
  }

  @Override
  public void unbind() {
    PhoneForgetPasswdFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Once target is null, a second unbind throws.
    this.target = null;

    target.phone = null;
    target.password = null;
    target.verify = null;
    target.sendVerify = null;
    target.register = null;
    target.policy = null;
  }
}
