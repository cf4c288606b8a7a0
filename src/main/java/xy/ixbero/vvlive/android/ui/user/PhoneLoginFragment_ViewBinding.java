/*
 * Binds the phone and password inputs, the login button and the forget view onto the fragment, and
 * clears them on unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelEditLayout;

public final class PhoneLoginFragment_ViewBinding implements Unbinder {
  private PhoneLoginFragment target;

  public PhoneLoginFragment_ViewBinding(PhoneLoginFragment target, View source) {
    this.target = target;

    target.phone = Utils.findRequiredViewAsType(source, R.id.phone, "field 'phone'", LabelEditLayout.class);
    target.passwd = Utils.findRequiredViewAsType(source, R.id.password, "field 'passwd'", LabelEditLayout.class);
    target.login = Utils.findRequiredViewAsType(source, R.id.login, "field 'login'", Button.class);
    // forget is a plain View lookup, so the layout may use any view class for it.
    target.forget = Utils.findRequiredView(source, R.id.forget, "field 'forget'");
  }

  @Override
  public void unbind() {
    PhoneLoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target here makes a repeat unbind throw rather than touch the fragment again.
    this.target = null;

    target.phone = null;
    target.passwd = null;
    target.login = null;
    target.forget = null;
  }
}
