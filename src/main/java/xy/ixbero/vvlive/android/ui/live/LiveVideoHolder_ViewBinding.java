/*
 * Binds a LiveVideoHolder to the views inside a given root. The constructor finds each view by id
 * and assigns it to the holder's field, and unbind() sets the same twelve fields back to null.
 * Every lookup here is required. A layout missing any id, or holding a view of another type under
 * it, makes construction throw.
 */
package xy.ixbero.vvlive.android.ui.live;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class LiveVideoHolder_ViewBinding implements Unbinder {
  private LiveVideoHolder target;

  public LiveVideoHolder_ViewBinding(LiveVideoHolder target, View source) {
    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", ImageView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.name, "field 'userName'", TextView.class);
    target.age = Utils.findRequiredViewAsType(source, R.id.age, "field 'age'", TextView.class);
    target.vip = Utils.findRequiredViewAsType(source, R.id.vip, "field 'vip'", ImageView.class);
    // real, anim and addOrderStatus are bound as plain View with no type check, so any kind of
    // view may carry these ids.
    target.real = Utils.findRequiredView(source, R.id.real, "field 'real'");
    target.timingText = Utils.findRequiredViewAsType(source, R.id.timing, "field 'timingText'", TextView.class);
    target.anim = Utils.findRequiredView(source, R.id.anim, "field 'anim'");
    target.accept = Utils.findRequiredViewAsType(source, R.id.accept, "field 'accept'", ImageButton.class);
    target.deny = Utils.findRequiredViewAsType(source, R.id.deny, "field 'deny'", ImageButton.class);
    target.errorText = Utils.findRequiredViewAsType(source, R.id.error, "field 'errorText'", TextView.class);
    target.addOrderStatus = Utils.findRequiredView(source, R.id.add_order_status, "field 'addOrderStatus'");
  }

  @CallSuper
  @Override
  public void unbind() {
    LiveVideoHolder target = this.target;
    // unbind is one-shot: once target is null, a repeat call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.status = null;
    target.userName = null;
    target.age = null;
    target.vip = null;
    target.real = null;
    target.timingText = null;
    target.anim = null;
    target.accept = null;
    target.deny = null;
    target.errorText = null;
    target.addOrderStatus = null;
  }
}
