/*
 * Looks up the live screen's views under a root view and stores them in a LiveFragment's fields,
 * then clears those fields in unbind(). The constructor does every lookup at once and keeps the
 * fragment in target. unbind() nulls target first and then every field it set, so it can run only
 * once per binding. Most lookups are required and fail at construction, while the three add-order
 * views may be left null.
 */
package xy.ixbero.vvlive.android.ui.live;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tencent.ilivesdk.view.AVRootView;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.UserBadgesView;

public final class LiveFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; it is null after unbind(), which is how a repeated unbind is detected.
   */
  private LiveFragment target;

  public LiveFragment_ViewBinding(LiveFragment target, View source) {
    this.target = target;

    // A required lookup throws an IllegalStateException naming the quoted field if the id is
    // absent from source or the view is not of the given class. So the fragment never receives a
    // missing required view.
    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", ImageView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.name, "field 'userName'", TextView.class);
    target.badgesView = Utils.findRequiredViewAsType(source, R.id.user_badges, "field 'badgesView'", UserBadgesView.class);
    target.timingText = Utils.findRequiredViewAsType(source, R.id.timing, "field 'timingText'", TextView.class);
    target.accept = Utils.findRequiredViewAsType(source, R.id.accept, "field 'accept'", ImageButton.class);
    target.deny = Utils.findRequiredViewAsType(source, R.id.deny, "field 'deny'", ImageButton.class);
    target.errorText = Utils.findRequiredViewAsType(source, R.id.error, "field 'errorText'", TextView.class);
    target.audioCtrlPanel = Utils.findRequiredView(source, R.id.audio_ctrl_panel, "field 'audioCtrlPanel'");
    target.switchSpeaker = Utils.findRequiredViewAsType(source, R.id.speaker, "field 'switchSpeaker'", ImageButton.class);
    target.switchMic = Utils.findRequiredViewAsType(source, R.id.mic, "field 'switchMic'", ImageButton.class);
    // A plain findViewById returns null when the layout lacks the id, so code using addOrder and
    // addOrderStatusPanel must check for null.
    target.addOrder = source.findViewById(R.id.add_order);
    target.addOrderStatusPanel = source.findViewById(R.id.add_order_status);
    // This optional lookup yields null when the id is absent, but its type is still checked when
    // the view is present.
    target.addOrderCount = Utils.findOptionalViewAsType(source, R.id.add_order_count, "field 'addOrderCount'", TextView.class);
    target.avRoot = Utils.findRequiredViewAsType(source, R.id.av_root, "field 'avRoot'", AVRootView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    LiveFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.status = null;
    target.userName = null;
    target.badgesView = null;
    target.timingText = null;
    target.accept = null;
    target.deny = null;
    target.errorText = null;
    target.audioCtrlPanel = null;
    target.switchSpeaker = null;
    target.switchMic = null;
    target.addOrder = null;
    target.addOrderStatusPanel = null;
    target.addOrderCount = null;
    target.avRoot = null;
  }
}
