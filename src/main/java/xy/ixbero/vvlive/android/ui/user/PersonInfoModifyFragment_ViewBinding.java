/*
 * Binds the profile editing screen's two media panels and six label rows onto the fragment, then
 * nulls all eight on unbind. The constructor and unbind touch the same fields in the same order,
 * so adding a field means editing both.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelLayout;

public final class PersonInfoModifyFragment_ViewBinding implements Unbinder {
  private PersonInfoModifyFragment target;

  public PersonInfoModifyFragment_ViewBinding(PersonInfoModifyFragment target, View source) {
    this.target = target;

    // The two panels are plain Views; only their presence in source is checked.
    target.graphPanel = Utils.findRequiredView(source, R.id.graph_panel, "field 'graphPanel'");
    target.voicePanel = Utils.findRequiredView(source, R.id.voice_panel, "field 'voicePanel'");
    // Each of the six label rows must be a LabelLayout; the first lookup that fails throws and
    // leaves the rows after it unset.
    target.nickname = Utils.findRequiredViewAsType(source, R.id.nickname, "field 'nickname'", LabelLayout.class);
    target.birthday = Utils.findRequiredViewAsType(source, R.id.birthday, "field 'birthday'", LabelLayout.class);
    target.tagline = Utils.findRequiredViewAsType(source, R.id.tagline, "field 'tagline'", LabelLayout.class);
    target.interest = Utils.findRequiredViewAsType(source, R.id.interest, "field 'interest'", LabelLayout.class);
    target.occupation = Utils.findRequiredViewAsType(source, R.id.occupation, "field 'occupation'", LabelLayout.class);
    target.school = Utils.findRequiredViewAsType(source, R.id.school, "field 'school'", LabelLayout.class);
  }

  @Override
  public void unbind() {
    PersonInfoModifyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // After this line, any further unbind throws.
    this.target = null;

    target.graphPanel = null;
    target.voicePanel = null;
    target.nickname = null;
    target.birthday = null;
    target.tagline = null;
    target.interest = null;
    target.occupation = null;
    target.school = null;
  }
}
