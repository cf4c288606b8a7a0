/*
 * Binds the ticket fragment's RecyclerView from an inflated layout into its list field, and clears
 * it again on unbind so the fragment keeps no view reference. MyTicketListFragment_ViewBinding
 * extends this class.
 */
package xy.ixbero.vvlive.android.ui.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public class AbsTicketsFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as already cleared.
   */
  private AbsTicketsFragment target;

  public AbsTicketsFragment_ViewBinding(AbsTicketsFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AbsTicketsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
  }
}
