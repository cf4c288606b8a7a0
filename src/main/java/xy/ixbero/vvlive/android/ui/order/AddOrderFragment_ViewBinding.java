/*
 * Connects an AddOrderFragment to the order and payment views under source, assigning eight fields
 * in the constructor and nulling the same eight in unbind(). The lookups are required, so a
 * missing id or a wrong view type throws when the binding is built. unbind() clears target before
 * the fields and throws if the binding was already cleared.
 */
package xy.ixbero.vvlive.android.ui.order;

import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class AddOrderFragment_ViewBinding implements Unbinder {
  private AddOrderFragment target;

  public AddOrderFragment_ViewBinding(AddOrderFragment target, View source) {
    this.target = target;

    // orderInfoPanel is bound as a plain View, so only the presence of the id is checked.
    target.orderInfoPanel = Utils.findRequiredView(source, R.id.order_info_panel, "field 'orderInfoPanel'");
    target.talentName = Utils.findRequiredViewAsType(source, R.id.name, "field 'talentName'", TextView.class);
    target.talentPrice = Utils.findRequiredViewAsType(source, R.id.price, "field 'talentPrice'", TextView.class);
    target.orderCount = Utils.findRequiredViewAsType(source, R.id.count, "field 'orderCount'", TextView.class);
    target.orderConsume = Utils.findRequiredViewAsType(source, R.id.total_consume, "field 'orderConsume'", TextView.class);
    target.tipText = Utils.findRequiredViewAsType(source, R.id.tip, "field 'tipText'", TextView.class);
    // payList and payNow use the generic ids R.id.list and R.id.pay, so each resolves to the first
    // view with that id that the search of source finds.
    target.payList = Utils.findRequiredViewAsType(source, R.id.list, "field 'payList'", RecyclerView.class);
    target.payNow = Utils.findRequiredViewAsType(source, R.id.pay, "field 'payNow'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    AddOrderFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.orderInfoPanel = null;
    target.talentName = null;
    target.talentPrice = null;
    target.orderCount = null;
    target.orderConsume = null;
    target.tipText = null;
    target.payList = null;
    target.payNow = null;
  }
}
