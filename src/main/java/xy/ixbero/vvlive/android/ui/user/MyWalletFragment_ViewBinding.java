/*
 * Binds four card views from the wallet layout onto the fragment as plain Views, and clears them
 * on unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class MyWalletFragment_ViewBinding implements Unbinder {
  private MyWalletFragment target;

  public MyWalletFragment_ViewBinding(MyWalletFragment target, View source) {
    this.target = target;

    // Plain findRequiredView checks only that each id exists, not its class, so the cards can be
    // any view type.
    target.balanceCard = Utils.findRequiredView(source, R.id.my_balance, "field 'balanceCard'");
    target.incomeCard = Utils.findRequiredView(source, R.id.my_income, "field 'incomeCard'");
    target.diamonCard = Utils.findRequiredView(source, R.id.my_diamond, "field 'diamonCard'");
    target.charmCard = Utils.findRequiredView(source, R.id.my_charm, "field 'charmCard'");
  }

  @Override
  public void unbind() {
    MyWalletFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a second unbind fails fast.
    this.target = null;

    target.balanceCard = null;
    target.incomeCard = null;
    target.diamonCard = null;
    target.charmCard = null;
  }
}
