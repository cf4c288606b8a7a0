/*
 * Binds the report type row, the reason list, the free-text reason input and the submit button
 * onto the fragment, and clears them on unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelLayout;

public final class ReportFragment_ViewBinding implements Unbinder {
  private ReportFragment target;

  public ReportFragment_ViewBinding(ReportFragment target, View source) {
    this.target = target;

    target.reportType = Utils.findRequiredViewAsType(source, R.id.report_type, "field 'reportType'", LabelLayout.class);
    // reasonList reads the reasons id and must be a RecyclerView.
    target.reasonList = Utils.findRequiredViewAsType(source, R.id.reasons, "field 'reasonList'", RecyclerView.class);
    target.otherReason = Utils.findRequiredViewAsType(source, R.id.other_reason, "field 'otherReason'", EditText.class);
    // The commit field is looked up by the reports id rather than commit, and must be a Button
    // there.
    target.commit = Utils.findRequiredViewAsType(source, R.id.reports, "field 'commit'", Button.class);
  }

  @Override
  public void unbind() {
    ReportFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Setting target to null makes any later unbind throw.
    this.target = null;

    target.reportType = null;
    target.reasonList = null;
    target.otherReason = null;
    target.commit = null;
  }
}
