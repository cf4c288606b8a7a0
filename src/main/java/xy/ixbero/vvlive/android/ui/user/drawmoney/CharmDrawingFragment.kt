/*
 * Withdraws charm tickets as a whole. The amount box is disabled and prefilled with the server's
 * withdrawable limit, and commit sends that limit rather than any typed value. The ticket count
 * comes from the cached user wallet. The exchange figures come from api.exchangeCharmTicket and
 * are formatted from fen with thousands separators.
 */
package xy.ixbero.vvlive.android.ui.user.drawmoney

import android.os.Bundle
import android.widget.TextView
import butterknife.BindView
import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.model2.RechargeLimit
import xy.ixbero.vvlive.android.user.UserManager

class CharmDrawingFragment : AbsDrawingFragment() {
    override fun getLayoutId() = R.layout.layout_charm_drawing

    @BindView(R.id.total_draw) lateinit var totalDraw: TextView
    @BindView(R.id.full_rmb) lateinit var fullRmb: TextView

    private var charmInfo: RechargeLimit? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The base class has already set its generic title; type 3 replaces it.
        if (accountType == 3) {
            setTitle("魅力券提现")
        }

        // The box is disabled because submitWithdraw ignores its text anyway.
        money.isEnabled = false

        UserManager.instance.user?.wallet?.let {
            incoming.text = Money.addThousandsSeparators(it.charmTicket.toString())
        }

        loadCharmRmb()
    }

    private fun loadCharmRmb() {
        api.exchangeCharmTicket().compose(createConsumer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { info ->
                    charmInfo = info
                    fullRmb.text = Money.addThousandsSeparators(Money.formatFen(info.rmb)) + "元"
                    totalDraw.text = Money.addThousandsSeparators(Money.formatFen(info.rmbLimit)) + "元"
                    money.setText(totalDraw.text.toString())
                })
    }

    override fun submitWithdraw() {
        // A tap does nothing until the exchange info has arrived. rmbLimit is sent as it is,
        // skipping parseAmount and toWithdrawUnits.
        charmInfo?.let {
            if (it.rmbLimit == 0) {
                tip("无可提现的金额")
                return
            }
            requestWithdraw(it.rmbLimit)
        }
    }
}
