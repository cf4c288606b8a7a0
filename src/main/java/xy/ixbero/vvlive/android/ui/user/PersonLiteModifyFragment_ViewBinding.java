/*
 * Binds the avatar image, nickname input, birthday row, sex radio group and commit button onto the
 * fragment, and releases them on unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelEditLayout;
import ixbero.vvlive.android.view.LabelLayout;

public final class PersonLiteModifyFragment_ViewBinding implements Unbinder {
  private PersonLiteModifyFragment target;

  public PersonLiteModifyFragment_ViewBinding(PersonLiteModifyFragment target, View source) {
    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", ImageView.class);
    // Nickname must resolve to a LabelEditLayout and birthday to a LabelLayout; each typed lookup
    // checks its own class.
    target.nickname = Utils.findRequiredViewAsType(source, R.id.nickname, "field 'nickname'", LabelEditLayout.class);
    target.birthday = Utils.findRequiredViewAsType(source, R.id.birthday, "field 'birthday'", LabelLayout.class);
    // The sex field expects a RadioGroup at this id; any other class throws during binding.
    target.sex = Utils.findRequiredViewAsType(source, R.id.sex, "field 'sex'", RadioGroup.class);
    target.commit = Utils.findRequiredViewAsType(source, R.id.commit, "field 'commit'", Button.class);
  }

  @Override
  public void unbind() {
    PersonLiteModifyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what makes a second unbind call throw.
    this.target = null;

    target.avatar = null;
    target.nickname = null;
    target.birthday = null;
    target.sex = null;
    target.commit = null;
  }
}
