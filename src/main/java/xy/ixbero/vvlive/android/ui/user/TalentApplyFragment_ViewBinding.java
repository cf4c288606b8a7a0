/*
 * Binds the application screen's introduction input, graph and voice panels, commit button and
 * policy text onto the fragment, and nulls them on unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelEditLayout;

public final class TalentApplyFragment_ViewBinding implements Unbinder {
  private TalentApplyFragment target;

  public TalentApplyFragment_ViewBinding(TalentApplyFragment target, View source) {
    this.target = target;

    // introduceText reads the introduce id and must be a LabelEditLayout, or binding throws.
    target.introduceText = Utils.findRequiredViewAsType(source, R.id.introduce, "field 'introduceText'", LabelEditLayout.class);
    // The two panels are plain View lookups that check only presence, not class.
    target.graphPanel = Utils.findRequiredView(source, R.id.graph_panel, "field 'graphPanel'");
    target.voicePanel = Utils.findRequiredView(source, R.id.voice_panel, "field 'voicePanel'");
    target.commit = Utils.findRequiredViewAsType(source, R.id.commit, "field 'commit'", Button.class);
    target.policy = Utils.findRequiredViewAsType(source, R.id.policy, "field 'policy'", TextView.class);
  }

  @Override
  public void unbind() {
    TalentApplyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Repeat unbind calls throw once this line has cleared target.
    this.target = null;

    target.introduceText = null;
    target.graphPanel = null;
    target.voicePanel = null;
    target.commit = null;
    target.policy = null;
  }
}
