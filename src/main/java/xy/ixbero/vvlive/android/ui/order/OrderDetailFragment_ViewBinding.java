/*
 * Binds an OrderDetailFragment's fields to views under source and releases them in unbind(). The
 * constructor finds nine views by id, each required and type-checked, so the layout must provide
 * all of them. unbind() nulls target, then each field, and throws on a second call.
 */
package xy.ixbero.vvlive.android.ui.order;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelLayout;

public final class OrderDetailFragment_ViewBinding implements Unbinder {
  private OrderDetailFragment target;

  public OrderDetailFragment_ViewBinding(OrderDetailFragment target, View source) {
    this.target = target;

    // userPanel is a plain View with no type check.
    target.userPanel = Utils.findRequiredView(source, R.id.user_panel, "field 'userPanel'");
    // talentName, serverTime, price and status are LabelLayout views, while count and totalConsume
    // are TextViews. Changing a view's type in the layout breaks the matching lookup.
    target.talentName = Utils.findRequiredViewAsType(source, R.id.talent, "field 'talentName'", LabelLayout.class);
    target.serverTime = Utils.findRequiredViewAsType(source, R.id.server_time, "field 'serverTime'", LabelLayout.class);
    target.commentText = Utils.findRequiredViewAsType(source, R.id.comment, "field 'commentText'", TextView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.price, "field 'price'", LabelLayout.class);
    target.count = Utils.findRequiredViewAsType(source, R.id.count, "field 'count'", TextView.class);
    target.totalConsume = Utils.findRequiredViewAsType(source, R.id.total_consume, "field 'totalConsume'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", LabelLayout.class);
    target.goIm = Utils.findRequiredViewAsType(source, R.id.im_msg, "field 'goIm'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    OrderDetailFragment target = this.target;
    // Guards against a repeated unbind: it fails at once rather than clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userPanel = null;
    target.talentName = null;
    target.serverTime = null;
    target.commentText = null;
    target.price = null;
    target.count = null;
    target.totalConsume = null;
    target.status = null;
    target.goIm = null;
  }
}
