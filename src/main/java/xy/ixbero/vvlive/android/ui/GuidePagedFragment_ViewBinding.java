/*
 * Butter Knife binding for GuidePagedFragment: the constructor finds four views in source and
 * assigns them to the fragment's fields, and unbind nulls those fields so the fragment stops
 * holding the views.
 */
package xy.ixbero.vvlive.android.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.CirclePageIndicator;

public final class GuidePagedFragment_ViewBinding implements Unbinder {
  private GuidePagedFragment target;

  public GuidePagedFragment_ViewBinding(GuidePagedFragment target, View source) {
    this.target = target;

    // The container id fills the panel field and the go id fills enter; field names and view ids
    // differ here, and the quoted names only label error messages.
    target.panel = Utils.findRequiredViewAsType(source, R.id.container, "field 'panel'", ViewGroup.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", CirclePageIndicator.class);
    target.enter = Utils.findRequiredViewAsType(source, R.id.go, "field 'enter'", Button.class);
  }

  @Override
  public void unbind() {
    GuidePagedFragment target = this.target;
    // Guards against a second unbind, since target is cleared before the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.panel = null;
    target.list = null;
    target.indicator = null;
    target.enter = null;
  }
}
