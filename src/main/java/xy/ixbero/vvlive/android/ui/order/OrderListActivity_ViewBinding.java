/*
 * Binds an OrderListActivity's tabs and pager fields to the TabLayout and ViewPager found under
 * source, and nulls both in unbind(). Both lookups are required and type-checked. unbind() throws
 * if it is called after the binding was already cleared.
 */
package xy.ixbero.vvlive.android.ui.order;

import android.support.annotation.CallSuper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class OrderListActivity_ViewBinding implements Unbinder {
  private OrderListActivity target;

  public OrderListActivity_ViewBinding(OrderListActivity target, View source) {
    this.target = target;

    target.tabs = Utils.findRequiredViewAsType(source, R.id.pager_tab, "field 'tabs'", TabLayout.class);
    // This binding only finds the views; it does not connect the pager to the tabs.
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    OrderListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabs = null;
    target.pager = null;
  }
}
