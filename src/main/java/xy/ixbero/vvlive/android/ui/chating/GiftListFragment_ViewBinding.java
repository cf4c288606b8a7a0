/*
 * Binds the gift panel of GiftListFragment: the gift list, a host panel with its host list,
 * select-all and group controls, the chosen host label and its indicator, a giving control, a
 * deposit button, a gift count selector and the diamond count text. Lookups run in order against
 * the source view, and unbind nulls the same thirteen fields.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class GiftListFragment_ViewBinding implements Unbinder {
  private GiftListFragment target;

  public GiftListFragment_ViewBinding(GiftListFragment target, View source) {
    this.target = target;

    target.giftList = Utils.findRequiredViewAsType(source, R.id.gift_list, "field 'giftList'", RecyclerView.class);
    // Seven of the thirteen views, such as hostPanel and giving, are bound as plain View and are
    // checked only for existence.
    target.hostPanel = Utils.findRequiredView(source, R.id.host_panel, "field 'hostPanel'");
    target.hostList = Utils.findRequiredViewAsType(source, R.id.host_list, "field 'hostList'", RecyclerView.class);
    // hostSelectAll comes from R.id.give_all, so the field name and the id name differ.
    target.hostSelectAll = Utils.findRequiredView(source, R.id.give_all, "field 'hostSelectAll'");
    target.hostGroup = Utils.findRequiredView(source, R.id.host_group, "field 'hostGroup'");
    target.host = Utils.findRequiredViewAsType(source, R.id.host, "field 'host'", TextView.class);
    target.hostIndicator = Utils.findRequiredView(source, R.id.host_indicator, "field 'hostIndicator'");
    target.giving = Utils.findRequiredView(source, R.id.giving, "field 'giving'");
    target.deposit = Utils.findRequiredViewAsType(source, R.id.deposit, "field 'deposit'", Button.class);
    target.giftCountPanel = Utils.findRequiredView(source, R.id.gift_count_panel, "field 'giftCountPanel'");
    target.giftCount = Utils.findRequiredViewAsType(source, R.id.gift_count, "field 'giftCount'", TextView.class);
    target.giftCountIndictor = Utils.findRequiredView(source, R.id.gift_count_indicator, "field 'giftCountIndictor'");
    target.diamondText = Utils.findRequiredViewAsType(source, R.id.diamond_count, "field 'diamondText'", TextView.class);
  }

  @Override
  public void unbind() {
    GiftListFragment target = this.target;
    // A repeat unbind throws IllegalStateException, because the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.giftList = null;
    target.hostPanel = null;
    target.hostList = null;
    target.hostSelectAll = null;
    target.hostGroup = null;
    target.host = null;
    target.hostIndicator = null;
    target.giving = null;
    target.deposit = null;
    target.giftCountPanel = null;
    target.giftCount = null;
    target.giftCountIndictor = null;
    target.diamondText = null;
  }
}
