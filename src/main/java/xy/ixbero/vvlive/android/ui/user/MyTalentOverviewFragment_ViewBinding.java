/*
 * Binds the income text and three label rows onto the fragment, and nulls them on unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelLayout;

public final class MyTalentOverviewFragment_ViewBinding implements Unbinder {
  private MyTalentOverviewFragment target;

  public MyTalentOverviewFragment_ViewBinding(MyTalentOverviewFragment target, View source) {
    this.target = target;

    target.income = Utils.findRequiredViewAsType(source, R.id.income, "field 'income'", TextView.class);
    // The field name talants and the id talents differ; the quoted string only labels the error if
    // the view is missing.
    target.talants = Utils.findRequiredViewAsType(source, R.id.talents, "field 'talants'", LabelLayout.class);
    // Both server rows must be LabelLayout instances; a different view class at either id makes
    // the typed lookup throw.
    target.serverSetting = Utils.findRequiredViewAsType(source, R.id.server_setting, "field 'serverSetting'", LabelLayout.class);
    target.serverCount = Utils.findRequiredViewAsType(source, R.id.server_count, "field 'serverCount'", LabelLayout.class);
  }

  @Override
  public void unbind() {
    MyTalentOverviewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.income = null;
    target.talants = null;
    target.serverSetting = null;
    target.serverCount = null;
  }
}
