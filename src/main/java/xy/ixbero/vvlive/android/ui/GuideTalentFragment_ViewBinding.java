/*
 * Butter Knife binding for GuideTalentFragment that sets its list RecyclerView and next Button
 * from source, then clears both in unbind.
 */
package xy.ixbero.vvlive.android.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class GuideTalentFragment_ViewBinding implements Unbinder {
  private GuideTalentFragment target;

  public GuideTalentFragment_ViewBinding(GuideTalentFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from source or the view is not of the named class,
    // so a layout without these ids fails while binding rather than later.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.next = Utils.findRequiredViewAsType(source, R.id.next, "field 'next'", Button.class);
  }

  @Override
  public void unbind() {
    GuideTalentFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.next = null;
  }
}
