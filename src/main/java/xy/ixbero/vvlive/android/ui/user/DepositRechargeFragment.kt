/*
 * Deposit recharge screen on AbsDepositFragment: it sets the title, writes the user's wallet
 * income into the third pay-method label, and fills the amount grid with six fixed DepositAmount
 * entries.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.widget.ListView
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.user.UserManager

class DepositRechargeFragment : AbsDepositFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("充值")
        // show the current income on the third pay method
        UserManager.instance.user?.let {
            // Without a wallet the method returns before touching the pay-method list.
            val wallet = it.wallet ?: return
            // income is converted to Int, formatted by Money.formatFen and given thousands
            // separators.
            payMethods?.get(2)?.name = "我的收益 (${Money.addThousandsSeparators(Money.formatFen(wallet.income.toInt()))}元)"
            payAdapter?.notifyItemChanged(2)
        }
    }

    override fun setupPresenter() {
        amounts = (listOf(
                DepositAmount(1, 600),
                DepositAmount(3, 5000),
                DepositAmount(4, 10000),
                DepositAmount(5, 20000),
                DepositAmount(6, 50000),
                DepositAmount(7, 100000)
        ))

        adapter?.let {
            it.setSelectedPosition(ListView.INVALID_POSITION)
            it.setItems(amounts)
        } ?: {
            context?.let { context ->
                val amountAdapter = AmountAdapter(context, amounts)
                val layoutManager = GridLayoutManager(context, 3)
                amountList.layoutManager = layoutManager
                amountList.adapter = amountAdapter
                amountList.addItemDecoration(ItemSpacingDecoration())
                adapter = amountAdapter
            }
        }()
    }
}
