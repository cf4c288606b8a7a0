/*
 * Connects LiveActivity's widget fields to views in a layout, and later disconnects them. The
 * constructor looks up each view by id under source, checks its class and assigns it to the
 * matching field on target. unbind then nulls those same fields and forgets target, so it can
 * succeed only once per binding.
 */
package xy.ixbero.vvlive.android;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tencent.ilivesdk.view.AVRootView;

public final class LiveActivity_ViewBinding implements Unbinder {
  private LiveActivity target;

  public LiveActivity_ViewBinding(LiveActivity target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException if the id is absent under source or its view is of
    // another class, and the quoted field name goes into that message. A failure stops binding at
    // that field.
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
    target.createRoom = Utils.findRequiredViewAsType(source, R.id.create, "field 'createRoom'", Button.class);
    target.joinRoom = Utils.findRequiredViewAsType(source, R.id.join, "field 'joinRoom'", Button.class);
    target.inviteUp = Utils.findRequiredViewAsType(source, R.id.invite_up, "field 'inviteUp'", Button.class);
    target.inviteClose = Utils.findRequiredViewAsType(source, R.id.invite_down, "field 'inviteClose'", Button.class);
    target.avRoot = Utils.findRequiredViewAsType(source, R.id.av_root, "field 'avRoot'", AVRootView.class);
  }

  @Override
  public void unbind() {
    LiveActivity target = this.target;
    // Clearing target before the fields makes a second unbind fail here instead of silently
    // nulling again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.status = null;
    target.createRoom = null;
    target.joinRoom = null;
    target.inviteUp = null;
    target.inviteClose = null;
    target.avRoot = null;
  }
}
