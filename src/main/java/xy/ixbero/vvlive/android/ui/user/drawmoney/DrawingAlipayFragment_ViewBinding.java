/*
 * Binds the Alipay drawing fragment's input layouts, buttons and tip text from its root view into
 * its fields, and clears them on unbind. All six lookups are required, so each id must be in the
 * given root view. unbind nulls target first, so calling it twice throws.
 */
package xy.ixbero.vvlive.android.ui.user.drawmoney;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelEditLayout;

public final class DrawingAlipayFragment_ViewBinding implements Unbinder {
  private DrawingAlipayFragment target;

  public DrawingAlipayFragment_ViewBinding(DrawingAlipayFragment target, View source) {
    this.target = target;

    target.realName = Utils.findRequiredViewAsType(source, R.id.realname, "field 'realName'", LabelEditLayout.class);
    target.alipayAccount = Utils.findRequiredViewAsType(source, R.id.alipay_account, "field 'alipayAccount'", LabelEditLayout.class);
    // The field verify is filled from the id verify_code, the same id the account fragment uses;
    // each lookup searches only its own source view.
    target.verify = Utils.findRequiredViewAsType(source, R.id.verify_code, "field 'verify'", LabelEditLayout.class);
    // sendVerify comes from the id send and is typed as a Button.
    target.sendVerify = Utils.findRequiredViewAsType(source, R.id.send, "field 'sendVerify'", Button.class);
    // bindPhone comes from the id bind_phone_tip and is a TextView, not an input layout.
    target.bindPhone = Utils.findRequiredViewAsType(source, R.id.bind_phone_tip, "field 'bindPhone'", TextView.class);
    target.commit = Utils.findRequiredViewAsType(source, R.id.commit, "field 'commit'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DrawingAlipayFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.realName = null;
    target.alipayAccount = null;
    target.verify = null;
    target.sendVerify = null;
    target.bindPhone = null;
    target.commit = null;
  }
}
