/*
 * Binds the single recycler list in the fragment's layout to its list field, and clears it on
 * unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class MyTalentListFragment_ViewBinding implements Unbinder {
  private MyTalentListFragment target;

  public MyTalentListFragment_ViewBinding(MyTalentListFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MyTalentListFragment target = this.target;
    // A repeated unbind throws because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
  }
}
