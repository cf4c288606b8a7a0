/*
 * Looks up the video view, preview image, play button and progress bar in a VideoPreviewFragment's
 * inflated view and assigns them to its fields. unbind() drops all four references.
 */
package xy.ixbero.vvlive.android.media.pick;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class VideoPreviewFragment_ViewBinding implements Unbinder {
  private VideoPreviewFragment target;

  public VideoPreviewFragment_ViewBinding(VideoPreviewFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has the wrong class, so a layout without
    // any one of these views fails at bind time.
    target.videoView = Utils.findRequiredViewAsType(source, R.id.video, "field 'videoView'", VideoView.class);
    target.preview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'preview'", ImageView.class);
    target.play = Utils.findRequiredViewAsType(source, R.id.play, "field 'play'", ImageButton.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    VideoPreviewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means any later unbind call hits the check above.
    this.target = null;

    target.videoView = null;
    target.preview = null;
    target.play = null;
    target.progress = null;
  }
}
