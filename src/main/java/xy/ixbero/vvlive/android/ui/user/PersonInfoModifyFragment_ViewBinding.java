package xy.ixbero.vvlive.android.ui.user;

import android.view.View;

import butterknife.Unbinder;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelLayout;

/**
 * Binds two panels and six LabelLayout rows of PersonInfoModifyFragment; unbind clears all eight
 * and may run only once.
 */
public final class PersonInfoModifyFragment_ViewBinding implements Unbinder {
  private PersonInfoModifyFragment target;

  public PersonInfoModifyFragment_ViewBinding(PersonInfoModifyFragment target, View source) {
    this.target = target;

    // The panels are fetched without a class argument, while the rows below pass LabelLayout.
    target.graphPanel = butterknife.a.a_2.a(source, R.id.graph_panel, "field 'graphPanel'");
    target.voicePanel = butterknife.a.a_2.a(source, R.id.voice_panel, "field 'voicePanel'");
    target.nickname = butterknife.a.a_2.b(source, R.id.nickname, "field 'nickname'", LabelLayout.class);
    target.birthday = butterknife.a.a_2.b(source, R.id.birthday, "field 'birthday'", LabelLayout.class);
    target.tagline = butterknife.a.a_2.b(source, R.id.tagline, "field 'tagline'", LabelLayout.class);
    target.interest = butterknife.a.a_2.b(source, R.id.interest, "field 'interest'", LabelLayout.class);
    target.occupation = butterknife.a.a_2.b(source, R.id.occupation, "field 'occupation'", LabelLayout.class);
    target.school = butterknife.a.a_2.b(source, R.id.school, "field 'school'", LabelLayout.class);
  }

  @Override
  public void unbind() {
    PersonInfoModifyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a second unbind throws before touching any field.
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
