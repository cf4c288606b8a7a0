/*
 * Shows the cached user's wallet income in the inherited incoming view, formatted from fen and
 * given thousands separators. With no cached user or no wallet, the view is left as it is.
 */
package xy.ixbero.vvlive.android.ui.user.drawmoney

import android.os.Bundle
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.user.UserManager

class DrawingBalanceFragment : AbsDrawingFragment() {
    override fun getLayoutId(): Int {
        return R.layout.layout_drawing
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val user = UserManager.instance.user
        if (user != null) {
            val wallet = user.wallet
            if (wallet != null) {
                incoming.text = Money.addThousandsSeparators(Money.formatFen(wallet.income.toInt()))
            }
        }
    }
}
