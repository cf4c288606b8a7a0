/*
 * Fills an OrderFragment's eleven view fields from source and clears them again in unbind(). The
 * constructor uses only required lookups, so a layout lacking any id, or using another view type,
 * makes it throw an error naming the field. unbind() drops target first and throws if it is
 * already null, so it works once per binding.
 */
package xy.ixbero.vvlive.android.ui.order;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import ixbero.vvlive.android.view.LabelLayout;

public final class OrderFragment_ViewBinding implements Unbinder {
  private OrderFragment target;

  public OrderFragment_ViewBinding(OrderFragment target, View source) {
    this.target = target;

    target.userPanel = Utils.findRequiredView(source, R.id.user_panel, "field 'userPanel'");
    target.server = Utils.findRequiredViewAsType(source, R.id.server, "field 'server'", LabelLayout.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", LabelLayout.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.price, "field 'price'", LabelLayout.class);
    target.count = Utils.findRequiredViewAsType(source, R.id.count, "field 'count'", LabelLayout.class);
    // coupon, couponTip and deleteCoupon are all required, so the layout must contain the coupon
    // views even when no coupon applies. deleteCoupon is kept as a plain View with no type check.
    target.coupon = Utils.findRequiredViewAsType(source, R.id.coupon, "field 'coupon'", LabelLayout.class);
    target.couponTip = Utils.findRequiredViewAsType(source, R.id.coupon_tip, "field 'couponTip'", TextView.class);
    target.deleteCoupon = Utils.findRequiredView(source, R.id.delete_coupon, "field 'deleteCoupon'");
    // leaveMsg must be an EditText; a TextView under this id fails the type check.
    target.leaveMsg = Utils.findRequiredViewAsType(source, R.id.leave_msg, "field 'leaveMsg'", EditText.class);
    target.totalConsume = Utils.findRequiredViewAsType(source, R.id.total_consume, "field 'totalConsume'", TextView.class);
    target.commit = Utils.findRequiredViewAsType(source, R.id.commit, "field 'commit'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    OrderFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userPanel = null;
    target.server = null;
    target.time = null;
    target.price = null;
    target.count = null;
    target.coupon = null;
    target.couponTip = null;
    target.deleteCoupon = null;
    target.leaveMsg = null;
    target.totalConsume = null;
    target.commit = null;
  }
}
