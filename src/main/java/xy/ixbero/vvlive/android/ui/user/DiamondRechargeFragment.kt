/*
 * Shows a diamond top-up screen on top of AbsDepositFragment: fixed amount tiers in a three-column
 * grid of icon tiles, plus five payment methods. Once the activity is created, the wallet and
 * income rows of the payment list are relabelled with the user's balances. A server call later
 * fills in the charm voucher balance. Those relabels depend on the fixed order of the list from
 * createPayMethods. Choosing a payment method and a successful deposit are both reported to
 * StatTracker with a channel code.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.LinearLayoutCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import butterknife.ButterKnife
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.order.PayMethodPanel
import xy.ixbero.vvlive.android.user.UserManager
import ixbero.vvlive.android.view.CenterBoxLayout

class DiamondRechargeFragment : AbsDepositFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setTitle("钻石充值")

        val user = UserManager.instance.user
        // Labels change only when a user with a wallet is present; otherwise the default names
        // stay. Indexes 2 and 3 are the wallet and income rows, so reordering createPayMethods
        // would put the balances on the wrong rows.
        user?.wallet?.let { wallet ->
            payMethods?.get(2)?.name = "我的钱包 (" + Money.addThousandsSeparators(Money.formatFen(wallet.balance.toInt())) + "元)"
            payMethods?.get(3)?.name = "我的收益 (" + Money.addThousandsSeparators(Money.formatFen(wallet.income.toInt())) + "元)"
            // Refreshes positions 2 and 3 only, the two rows just renamed.
            payAdapter?.notifyItemRangeChanged(2, 2)
        }

        // The voucher balance comes from the server separately and arrives after this method
        // returns.
        refreshVoucherBalance()
    }

    /**
     * List position matters because indexes 2, 3 and 4 are relabelled elsewhere in this class; the
     * first number is not the position, e.g. the voucher entry sits at index 4 with number 6.
     */
    override fun createPayMethods(): MutableList<PayMethodPanel.PayMethod> {
        return mutableListOf(
                PayMethodPanel.PayMethod(1, R.mipmap.ic_zhifu_weixin, "微信"),
                PayMethodPanel.PayMethod(2, R.mipmap.ic_zhifu_zhifubao, "支付宝"),
                PayMethodPanel.PayMethod(3, R.mipmap.ic_wode_qianbao, "我的钱包"),
                PayMethodPanel.PayMethod(4, R.mipmap.ic_zhifu_yue, "我的收益"),
                PayMethodPanel.PayMethod(6, R.mipmap.ic_charms, "我的魅力券")
        )
    }

    /**
     * A positive count adds the diamond total to the unit label, e.g. 60 gives 元 (60钻); zero or a
     * negative value shows only the currency unit.
     */
    override fun onCustomAmountChanged(diamond: Int) {
        if (diamond > 0) {
            customUnit.text = "元 (" + diamond + "钻)"
        } else {
            customUnit.text = "元"
        }
    }

    override fun setupPresenter() {
        amounts = (mutableListOf(
                DepositAmount(1, 600),
                DepositAmount(3, 2800),
                DepositAmount(4, 8800),
                DepositAmount(5, 18800),
                DepositAmount(6, 48800),
                DepositAmount(7, 188800)
        ))

        // The first call builds the grid and adds one spacing decoration. Later calls reuse the
        // adapter, so the decoration is not added twice, and they clear the old selection because
        // the items are replaced. With no context attached, nothing is built.
        val adapter = adapter
        if (adapter == null) {
            context?.let { context ->
                val a = DiamondAdapter(context, amounts)
                amountList.layoutManager = GridLayoutManager(context, 3)
                amountList.adapter = a
                amountList.addItemDecoration(ItemSpacingDecoration())
                this.adapter = a
            }
        } else {
            adapter.setSelectedPosition(RecyclerView.NO_POSITION)
            adapter.setItems(amounts)
        }
    }

    override fun onPayMethodSelected(channel: Int) {
        StatTracker.trackDiamondDeposit(Money.getChannelCode(channel))
    }

    override fun onDepositSuccess(channel: Int) {
        super.onDepositSuccess(channel)

        StatTracker.trackDiamondDepositSuccess(Money.getChannelCode(channel))
    }

    private inner class DiamondAdapter : AmountAdapter {
        /**
         * Picked by position in onBindViewHolder, so there must be at least as many icons as
         * amounts (six each now).
         */
        private val daimonIcons = arrayOf(
                R.mipmap.ic_daimon_1,
                R.mipmap.ic_daimon_2,
                R.mipmap.ic_daimon_3,
                R.mipmap.ic_daimon_4,
                R.mipmap.ic_daimon_5,
                R.mipmap.ic_daimon_6
        )

        constructor(context: Context, items: List<DepositAmount>) : super(context, items)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AmountViewHolder {
            return AnkoContext.create(context, parent, false).apply {
                customView<CenterBoxLayout> {
                    backgroundResource = R.drawable.bg_daimon_item
                    gravity = Gravity.CENTER_HORIZONTAL

                    imageView {
                        id = R.id.icon
                    }.layoutParams = LinearLayoutCompat.LayoutParams(dip(86), dip(57))

                    textView(R.style.Text_Item) {
                        id = R.id.text
                        gravity = Gravity.CENTER
                        textColor = Color.WHITE
                        singleLine = false
                        textSize = 12f
                    }.layoutParams = LinearLayoutCompat.LayoutParams(matchParent, matchParent).apply {
                        topMargin = UiConfig.pageSize
                    }
                }
            }.apply {
                // The Anko root may have no layout params yet; giving it RecyclerView ones lets
                // the size below be applied.
                view.layoutParams ?: run { view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
                // three square cells per row, separated by four gaps
                val lpWidth = (UiConfig.deviceWidth - 4 * UiConfig.pageSize) / 3
                // Example: a device width of 1080 and a pageSize of 30 give (1080 - 120) / 3 =
                // 320, so each tile is 320 by 320.
                view.layoutParams?.apply {
                    width = lpWidth
                    height = lpWidth
                }?.let {
                    view.layoutParams = it
                    view.requestLayout()
                }
            }.run { IconViewHolder(view) }
        }

        override fun onBindViewHolder(holder: AmountViewHolder, position: Int) {
            getItem(position)?.let { item ->
                holder.textView.text = item.amountText + "=" + item.amount + "钻"
                if (holder is IconViewHolder) {
                    // Only IconViewHolder has an icon view; other holder types get just the text
                    // and the selection state.
                    holder.iconView?.imageResource = daimonIcons[position]
                }
                holder.itemView?.isSelected = isPositionSelected(position)
            }
        }

    }

    private inner class IconViewHolder(itemView: View) : AmountViewHolder(itemView) {
        val iconView: ImageView = ButterKnife.findById(itemView, R.id.icon)
    }

    private fun refreshVoucherBalance() {
        // Bound to the fragment lifecycle so the stream ends with the fragment, and observed on
        // the main thread because the callback updates the adapter.
        AppComponentHolder.appc.getApi()
                .exchangeCharmTicket()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    // Index 4 is the voucher entry, so only that row is refreshed.
                    payMethods?.get(4)?.name = "我的魅力券 (" + Money.addThousandsSeparators(Money.formatFen(it.rmb)) + "元)"
                    payAdapter?.notifyItemChanged(4)
                }
    }
}
