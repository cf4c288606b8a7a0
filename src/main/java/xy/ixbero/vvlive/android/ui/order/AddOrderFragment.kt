/*
 * Pays for an order from a bottom panel: it loads the order's details, lets the user pick a
 * payment method from the inherited list, and starts payment. In onActivityReady the fragment
 * injects itself from the component cached under "diComp" and then asks the presenter to load the
 * order. The pay button stays disabled until showOrderDetail runs. A click calls addOrder, and
 * showOrder then dispatches to the selected channel through refresh. onError turns each failure
 * type into a tip or a channel reset, and onPaid closes the screen.
 */
package xy.ixbero.vvlive.android.ui.order

import android.app.Activity
import android.os.Bundle
import android.support.transition.TransitionManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife
import retrofit2.HttpException

import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.wxapi.WxAuthHelper
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.component.AddOrderFragmentInjector
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.Transaction2
import xy.ixbero.vvlive.android.util.ErrorCodeException as RequestException

class AddOrderFragment : PayMethodPanel(), AddOrderContract.View, View.OnClickListener {

    private var loadingDialog: ProgressDialog? = null

    @BindView(R.id.name)
    lateinit var talentName: TextView

    @BindView(R.id.price)
    lateinit var talentPrice: TextView

    @BindView(R.id.count)
    lateinit var orderCount: TextView

    @BindView(R.id.total_consume)
    lateinit var orderConsume: TextView

    @BindView(R.id.list)
    lateinit var payList: RecyclerView

    @BindView(R.id.pay)
    lateinit var payNow: Button

    @BindView(R.id.tip)
    lateinit var tipText: TextView

    @BindView(R.id.order_info_panel)
    lateinit var orderInfoPanel: View

    lateinit var presenter: AddOrderContract.Presenter

    override fun getActivity2(): Activity? = activity

    /**
     * The cast requires an AddOrderContract.Presenter; passing any other PayPresenter throws
     * ClassCastException.
     */
    override fun setPresenter(presenter: OrderContract2.PayPresenter) {
        this.presenter = presenter as AddOrderContract.Presenter
    }

    lateinit var baseOrderId: String


    override fun getLayoutId(): Int {
        return R.layout.layout_add_order_pay
    }

    override fun getRecyclerView(): RecyclerView {
        return payList
    }

    override fun initData() {
        rootView?.let {
            ButterKnife.bind(this, it)
            orderInfoPanel.visibility = View.GONE
            // The tip mirrors the panel's visibility, so both start hidden and are shown together
            // in showOrderDetail.
            tipText.visibility = orderInfoPanel.visibility
        }

        payNow.setOnClickListener(this)
        payNow.isEnabled = false
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)

        (ObjectCache.getInstance().get("diComp") as? AddOrderFragmentInjector)?.let {
            // Without a cached component nothing is injected or loaded, and the pay button stays
            // disabled.
            it.inject(this)
            setupRecyclerView()
            presenter.loadOrderDetail(baseOrderId)
        }
    }

    override fun onClick(v: View?) {
        if (v == payNow) {
            // Quantity is fixed at 1, matching the count and total shown in showOrderDetail.
            presenter.addOrder(baseOrderId, 1)
        }
    }

    override fun showOrderDetail(order: ServiceOrder) {
        order.type?.let {
            talentName.text = it.name
            talentPrice.text = Money.formatYuan(order.price)
        }
        // The count is always shown as 1, so the total equals the unit price; for example, a price
        // of 50 gives a total of 50.
        orderCount.text = "x${1}"
        talentPrice.text = Money.formatYuan(order.price)
        orderConsume.text = Money.formatYuan(order.price * 1)

        rootView?.let {
            // Animates the order panel appearing and the button changing state.
            TransitionManager.beginDelayedTransition(it as ViewGroup)
        }
        payNow.isEnabled = true

        orderInfoPanel.visibility = View.VISIBLE
        tipText.visibility = orderInfoPanel.getVisibility()
    }

    override fun onLoadStart() {
        // Created once and reused for later payment attempts from this fragment.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog(context, 0, null, false, null)
        }
        loadingDialog?.let {
            it.setMessage("支付中...")
            it.show()
        }
    }

    override fun onError(showTip: Boolean, e: Throwable?) {
        loadingDialog?.dismiss()

        if (showTip) {
            if (e is ApiException) {
                val errCode = e.error.errcode
                // Reset the order once on this error; a repeated occurrence is only logged
                if (errCode == 400402) {
                    // When the presenter is not busy, the pay channel is unset and no tip is
                    // shown. When it is busy, the error is only logged and falls through to the
                    // generic payment-failure tip below.
                    if (!presenter.isBusy()) {
                        presenter.unsetPayChannel()
                        return
                    } else if (presenter.isBusy()) {
                        if (Logger.isLogEnabled()) {
                            Logger.getDefault().error("Already Reset order. Server error.", null)
                        }
                    }
                }
            } else if (e is OrderContract2.PayException) {
                tip("支付失败 (${e.detail})")
                return
            } else if (e is WxAuthHelper.WxAuthException) {
                tip("支付失败 (${e.payMessage} ${e.errCode})")
                return
            }

            // Reached for ApiException, including the busy case above, and for every error type
            // not matched earlier.
            if (e is ApiException) {
                val errCode = e.error.errcode
                tip("支付失败, 请重试 (${ErrorMessages.getPaymentMessage(errCode)})")
            } else if (e is HttpException) {
                tip("支付失败, 请重试 - ${e.message()} ${e.code()}")
            } else if (e is RequestException) {
                tip("支付失败, 请重试 - ${e.userMessage}")
            } else {
                tip("支付失败, 请重试")
            }
        }
    }

    /**
     * The placed transaction is not read; payment proceeds with whatever method is currently
     * selected.
     */
    override fun showOrder(placeOrder: Transaction2) {
        refresh()
    }

    override fun refresh() {
        // No selection, or an id other than 1, 2 or 3, starts no payment.
        payAdapter.getSelectedItem()?.let { payMethod ->
            when (payMethod.id) {
                1 -> presenter.payByWechat()
                2 -> presenter.payByAlipay()
                3 -> presenter.payByBalance()
            }
        }
    }

    override fun onPaid(payMethod: Int) {
        // The channel name comes from the paid method id, and the screen closes right after the
        // tip.
        tip("${Money.getChannelName(payMethod)} 支付完成")
        activity?.finish()
    }
}
