/*
 * Connects a PayFragment to eight views under source in the constructor and nulls those fields in
 * unbind(). Each lookup is required and type-checked, so construction throws an error naming the
 * field when an id is missing or holds another view type. unbind() works once and throws after
 * that.
 */
package xy.ixbero.vvlive.android.ui.order;

import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class PayFragment_ViewBinding implements Unbinder {
  private PayFragment target;

  public PayFragment_ViewBinding(PayFragment target, View source) {
    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", ImageView.class);
    // userName is bound from R.id.name and talentName from R.id.talent. The field names differ
    // from the ids, so a rename on either side needs this mapping updated.
    target.userName = Utils.findRequiredViewAsType(source, R.id.name, "field 'userName'", TextView.class);
    target.talentName = Utils.findRequiredViewAsType(source, R.id.talent, "field 'talentName'", TextView.class);
    target.talentPrice = Utils.findRequiredViewAsType(source, R.id.price, "field 'talentPrice'", TextView.class);
    target.orderCount = Utils.findRequiredViewAsType(source, R.id.count, "field 'orderCount'", TextView.class);
    target.orderConsume = Utils.findRequiredViewAsType(source, R.id.total_consume, "field 'orderConsume'", TextView.class);
    target.payList = Utils.findRequiredViewAsType(source, R.id.list, "field 'payList'", RecyclerView.class);
    target.payNow = Utils.findRequiredViewAsType(source, R.id.pay, "field 'payNow'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    PayFragment target = this.target;
    // This guard depends on target being cleared on the next line; without that assignment, unbind
    // could run twice without error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.userName = null;
    target.talentName = null;
    target.talentPrice = null;
    target.orderCount = null;
    target.orderConsume = null;
    target.payList = null;
    target.payNow = null;
  }
}
