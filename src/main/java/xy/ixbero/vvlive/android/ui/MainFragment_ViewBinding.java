/*
 * Butter Knife binding for MainFragment: tabs and pager are typed lookups, search is a plain View
 * lookup, and unbind nulls all three so the fragment no longer holds them.
 */
package xy.ixbero.vvlive.android.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class MainFragment_ViewBinding implements Unbinder {
  private MainFragment target;

  public MainFragment_ViewBinding(MainFragment target, View source) {
    this.target = target;

    target.tabs = Utils.findRequiredViewAsType(source, R.id.pager_tab, "field 'tabs'", TabLayout.class);
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
    // No cast here: search only needs to be some View, so any widget under the search id binds.
    target.search = Utils.findRequiredView(source, R.id.search, "field 'search'");
  }

  @Override
  public void unbind() {
    MainFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabs = null;
    target.pager = null;
    target.search = null;
  }
}
