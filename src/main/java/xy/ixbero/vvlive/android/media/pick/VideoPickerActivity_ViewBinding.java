/*
 * Fills a VideoPickerActivity's list field with the RecyclerView found by id in the given view,
 * and clears it on unbind.
 */
package xy.ixbero.vvlive.android.media.pick;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class VideoPickerActivity_ViewBinding implements Unbinder {
  private VideoPickerActivity target;

  public VideoPickerActivity_ViewBinding(VideoPickerActivity target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    VideoPickerActivity target = this.target;
    // target is nulled below on the first unbind, so unbinding twice fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
  }
}
