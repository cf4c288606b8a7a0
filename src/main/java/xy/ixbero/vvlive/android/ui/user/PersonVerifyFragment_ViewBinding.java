/*
 * Binds the verification screen's real-name and ID-number inputs, the front and back image views
 * and the commit button onto the fragment, and nulls them on unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelEditLayout;

public final class PersonVerifyFragment_ViewBinding implements Unbinder {
  private PersonVerifyFragment target;

  public PersonVerifyFragment_ViewBinding(PersonVerifyFragment target, View source) {
    this.target = target;

    target.realname = Utils.findRequiredViewAsType(source, R.id.realname, "field 'realname'", LabelEditLayout.class);
    target.idCard = Utils.findRequiredViewAsType(source, R.id.id_card, "field 'idCard'", LabelEditLayout.class);
    // Front and back are separate lookups on the ids front and back; each must exist and be an
    // ImageView.
    target.frontIdCard = Utils.findRequiredViewAsType(source, R.id.front, "field 'frontIdCard'", ImageView.class);
    target.backIdCard = Utils.findRequiredViewAsType(source, R.id.back, "field 'backIdCard'", ImageView.class);
    target.commit = Utils.findRequiredViewAsType(source, R.id.commit, "field 'commit'", Button.class);
  }

  @Override
  public void unbind() {
    PersonVerifyFragment target = this.target;
    // A repeat call throws, since the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.realname = null;
    target.idCard = null;
    target.frontIdCard = null;
    target.backIdCard = null;
    target.commit = null;
  }
}
