/*
 * Shows the payment screen for a created order and forwards the chosen payment channel to the
 * injected presenter. Its inputs come from the shared ObjectCache under the keys talent, order,
 * orderBuilder and coupon. onActivityCreated reads them, registers the order with the presenter
 * through submit, then fills the summary views and the payment-method list. The presenter reports
 * back through onLoadStart, onError and onPaid. A successful payment leaves the talent and order
 * id in the cache, opens OrderDetailActivity and finishes this activity.
 */
package xy.ixbero.vvlive.android.ui.order

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.base.ui.util.DensityUtil
import retrofit2.HttpException
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.wxapi.WxAuthHelper.WxAuthException
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.auth.ApiService.OrderRequest
import xy.ixbero.vvlive.android.model2.Coupon
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.Transaction2
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.util.ErrorCodeException as RequestException

class PayFragment : PayMethodPanel(), View.OnClickListener, OrderContract2.PayView {
    /**
     * Filled by the Android injector or by setPresenter, and the private setter keeps other
     * writers out.
     */
    @Inject
    lateinit var presenter: OrderContract2.PayPresenter
        private set
    @BindView(R.id.avatar)
    lateinit var avatar: ImageView
    @BindView(R.id.name)
    lateinit var userName: TextView
    @BindView(R.id.talent)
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

    /**
     * Non-null while the continue-payment prompt exists, and only its continue button resets it to
     * null.
     */
    private var dialog: CustomDialog? = null
    /**
     * Created on the first onLoadStart and reused for later payments.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Set from the cache in onActivityCreated, and reading them before that throws.
     */
    private lateinit var talent: ServiceItem
    private lateinit var order: Transaction2
    private lateinit var orderBuilder: OrderRequest
    /**
     * Optional, and when null no discount is taken off the computed total.
     */
    private var coupon: Coupon? = null
    @Inject
    lateinit var glide: ImageLoader

    override fun getActivity2(): Activity? {
        return activity
    }

    override fun setPresenter(presenter: OrderContract2.PayPresenter) {
        this.presenter = presenter
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_pay
    }

    override fun initData() {
        val rootView = rootView
        if (null != rootView) {
            // Binding must happen before the @BindView fields are used, so the click listener is
            // attached after it.
            ButterKnife.bind(this, rootView)
        }

        payNow.setOnClickListener(this)
    }

    override fun getRecyclerView(): RecyclerView {
        return payList
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // as? turns a missing or wrongly typed cache entry into null instead of throwing.
        val talent = ObjectCache.getInstance().get("talent") as? ServiceItem
        val order = ObjectCache.getInstance().get("order") as? Transaction2
        val builder = ObjectCache.getInstance().get("orderBuilder") as? OrderRequest
        coupon = ObjectCache.getInstance().get("coupon") as? Coupon
        // The coupon may be absent, but a missing talent, order or request closes the screen with
        // a tip instead of binding partial data.
        if (talent == null || order == null || builder == null) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().error("param lacked. $talent, $order, $builder", null)
            }
            tip("订单参数异常")
            activity?.finish()
            return
        }
        setTitle("支付")

        this.talent = talent
        this.order = order
        this.orderBuilder = builder
        // Registers the order and request with the presenter before any pay button press.
        presenter.submit(order, builder)

        bindOrderInfo()
        setupRecyclerView()
    }

    private fun bindOrderInfo() {
        val server = talent.user
        glide.load(server.getHeadImageUrl())
                .placeholder(R.drawable.ic_default_pic)
                .override(DensityUtil.dp(48), DensityUtil.dp(48))
                .circleCrop()
                .into(this.avatar)

        userName.text = server.nickname
        val type = this.talent.type
        talentName.text = type?.name ?: "未知"
        talentPrice.text = this.talent.priceWithUnit
        // The quantity shown comes from the request, not from the order.
        orderCount.text = "x" + orderBuilder.quantity

        // An existing service order already carries its charged amount; otherwise price it here.
        val order = this.order
        // A ServiceOrder with a positive amount shows its transactionAmount. Any other order is
        // priced as quantity times price minus the coupon discount.
        if (order is ServiceOrder && order.amount > 0) {
            orderConsume.text = Money.formatYuan(order.transactionAmount)
        } else {
            val amount = orderBuilder.quantity * talent.price
            val discount = if (coupon != null) coupon!!.calculateDiscount(amount) else 0
            // Floored at 0. For example, quantity 2 at price 5000 gives 10000, and a discount of
            // 12000 would give -2000, which max lifts to 0.
            orderConsume.text = Money.formatYuan(Math.max(amount - discount, 0))
        }
    }

    override fun onClick(v: View) {
        if (v == payNow) {
            // Nothing happens when no payment method is selected.
            val item = payAdapter.getSelectedItem()
            if (item != null) {
                // Item ids 1, 2 and 3 select WeChat, Alipay and balance. Other ids start no
                // payment, but the tracking call below still runs.
                when (item.id) {
                    1 ->
                        presenter.payByWechat()
                    2 ->
                        presenter.payByAlipay()
                    3 ->
                        presenter.payByBalance()
                }
                StatTracker.trackOrderPayment(Money.getChannelCode(item.id))
            }
        }
    }

    override fun refresh() {
        // Re-runs the pay button handler, so a refresh starts payment again with whichever channel
        // is currently selected.
        onClick(payNow)
    }

    /**
     * Shows the continue-payment prompt if it is not already up.
     * @return true if the prompt was shown by this call
     */
    fun showContinuePayDialog(): Boolean {
        var show = false
        if (dialog == null) {
            show = true
            dialog = CustomDialog.Builder(this.context).apply {
                setTitle(R.string.dialog_title_tip)
                setMessage("现在支付，TA会马上联系你哦！")
                setNegativeButton("放弃", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        tip("您还在可以在\"订单中心\"，继续支付")
                        (activity as LifecycleActivity).onNavigateBack()
                    }
                })
                // Clearing dialog lets a later call build and show the prompt again.
                setPositiveButton("继续支付", DialogInterface.OnClickListener { _, _ -> this@PayFragment.dialog = null })
            }.show()
        }
        return show
    }

    override fun onLoadStart() {
        // Creates the progress dialog once, and later calls reuse it.
        progressDialog ?: run {
            progressDialog = ProgressDialog(getContext(), 0, null, true, null)
        }
        progressDialog?.let {
            progressDialog!!.setMessage("支付中...")
            progressDialog!!.show()
        }
    }

    /**
     * @param e 支付失败原因
     */
    override fun onError(isPay: Boolean, e: Throwable?) {
        // Dismissed for every outcome, including onError(false, null), which AddOrderPresenter
        // sends after a successful order.
        progressDialog?.dismiss()
        // Non-payment errors only close the progress dialog.
        if (isPay) {
            if (e is ApiException) {
                // For code 400402, an idle presenter has its pay channel unset and no message is
                // shown. A busy one is logged, and the error falls through to the generic retry
                // message below.
                if (e.error.errcode == 400402) {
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
                tip("支付失败 (" + e.detail + ")")
                return
            } else if (e is WxAuthException) {
                tip("支付失败 (" + e.payMessage + " " + e.errCode + ")")
                return
            }
            // Remaining errors get a retry tip with the most specific detail their type offers. An
            // example is a 400402 ApiException that arrives while the presenter is busy.
            if (e is ApiException) {
                val errCode = e.error.errcode
                tip("支付失败, 请重试 (" + ErrorMessages.getPaymentMessage(errCode) + ")")
            } else if (e is HttpException) {
                tip("支付失败, 请重试 - " + e.message() + " " + e.code())
            } else if (e is RequestException) {
                tip("支付失败, 请重试 - " + e.userMessage)
            } else {
                tip("支付失败, 请重试")
            }
        }
    }

    override fun onPaid(index: Int) {
        // index selects both the displayed channel name and the channel code sent to tracking.
        tip(Money.getChannelName(index) + " 支付完成")

        val channel = Money.getChannelCode(index)
        StatTracker.trackOrderPaymentSuccessful(channel)

        // Leaves the talent and order id in the cache, then opens OrderDetailActivity with a bare
        // intent and closes this screen.
        ObjectCache.getInstance().put("talent", this.talent)
        ObjectCache.getInstance().put("orderId", order.id)

        val intent = Intent(getActivity(), OrderDetailActivity::class.java)
        startActivity(intent)
        activity?.finish()
    }
}
