/*
 * Binds the toolbar, preview pager and ok button of ImageListPreviewFragment from its layout and
 * nulls them on unbind. The pager is looked up as the support-library ViewPager, so the layout
 * must use that class at preview_pager, not another pager type.
 */
package xy.ixbero.vvlive.android.ui.im;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class ImageListPreviewFragment_ViewBinding implements Unbinder {
  private ImageListPreviewFragment target;

  public ImageListPreviewFragment_ViewBinding(ImageListPreviewFragment target, View source) {
    this.target = target;

    target.titleBar = Utils.findRequiredViewAsType(source, R.id.titleBar, "field 'titleBar'", Toolbar.class);
    target.previewPager = Utils.findRequiredViewAsType(source, R.id.preview_pager, "field 'previewPager'", ViewPager.class);
    target.ok = Utils.findRequiredViewAsType(source, R.id.ok, "field 'ok'", Button.class);
  }

  @Override
  public void unbind() {
    ImageListPreviewFragment target = this.target;
    // A second call throws here, since the first one has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleBar = null;
    target.previewPager = null;
    target.ok = null;
  }
}
