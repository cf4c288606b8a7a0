/*
 * Binds the toolbar, the zoomable PhotoView and the ok button of ImagePreviewFragment, and
 * releases them on unbind. The preview id must hold a PhotoView; a plain ImageView there would
 * fail the type check when the binding is built.
 */
package xy.ixbero.vvlive.android.ui.im;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.senab.photoview.PhotoView;

import xy.ixbero.vvlive.android.R;

public final class ImagePreviewFragment_ViewBinding implements Unbinder {
  /**
   * Held only so unbind can reach the fragment; it is null once unbind has run.
   */
  private ImagePreviewFragment target;

  public ImagePreviewFragment_ViewBinding(ImagePreviewFragment target, View source) {
    this.target = target;

    target.titleBar = Utils.findRequiredViewAsType(source, R.id.titleBar, "field 'titleBar'", Toolbar.class);
    target.photoView = Utils.findRequiredViewAsType(source, R.id.preview, "field 'photoView'", PhotoView.class);
    target.ok = Utils.findRequiredViewAsType(source, R.id.ok, "field 'ok'", Button.class);
  }

  @Override
  public void unbind() {
    ImagePreviewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleBar = null;
    target.photoView = null;
    target.ok = null;
  }
}
