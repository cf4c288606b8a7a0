/*
 * Binds MainActivity's tab bar and its NoDragPagerLayout container by id under the source view.
 * unbind nulls both fields and forgets target, and fails with IllegalStateException if called
 * twice.
 */
package xy.ixbero.vvlive.android;

import android.support.design.widget.TabLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ixbero.vvlive.android.view.NoDragPagerLayout;

public final class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.tab = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tab'", TabLayout.class);
    // Throws if R.id.container is missing or its view is not a NoDragPagerLayout.
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", NoDragPagerLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tab = null;
    target.container = null;
  }
}
