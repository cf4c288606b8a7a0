/*
 * Drives an order form for one service item: it reads the item from ObjectCache, shows its type,
 * unit price and a running total, and lets the user pick a date, a quantity and a coupon. Picking
 * a date, or changing the count once a date exists, asks the presenter to reload coupons for the
 * current quantity and time offset, and the coupon picker reads them back through
 * presenter.getCoupons(). Submitting builds an OrderRequest and hands it to presenter.placeOrder,
 * which answers through onLoadStart, onError or onOrderPlaced. On success the item, order, coupon
 * and request are put into ObjectCache before the host activity switches to payment. defaultTalent
 * must be set in onActivityReady before any listener or total runs.
 */
package xy.ixbero.vvlive.android.ui.order

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import dagger.android.support.AndroidSupportInjection
import java.util.Calendar
import retrofit2.HttpException
import kotlin.math.max
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.util.ErrorCodeException as ApiException2
import xy.ixbero.vvlive.android.model2.Coupon
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.Transaction2
import xy.ixbero.vvlive.android.model2.Money.formatYuan
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.activities.TicketSelectorDialogFragment as TicketSelectFragment
import xy.ixbero.vvlive.android.ui.talent.epoxy.TalentUserModel
import ixbero.vvlive.android.view.LabelLayout

/**
 * Serves as the view side of OrderContract and as the single click listener for every tappable
 * field wired in initData, telling them apart by identity in onClick.
 */
internal class OrderFragment : LazyFragment(), View.OnClickListener, OrderContract.View {

    /**
     * Assigned through setPresenter; being lateinit, any coupon load, coupon lookup or submit
     * before that call throws.
     */
    internal lateinit var presenter: OrderContract.Presenter

    @BindView(R.id.commit) lateinit var commit: Button
    @BindView(R.id.count) lateinit var count: LabelLayout
    @BindView(R.id.coupon) lateinit var coupon: LabelLayout
    @BindView(R.id.coupon_tip) lateinit var couponTip: TextView
    @BindView(R.id.delete_coupon) lateinit var deleteCoupon: View
    /**
     * Both pickers are created on first tap and then reused with a fresh listener each time they
     * open.
     */
    private var datePicker: DatePickFragment? = null
    private var countPicker: CountPickerFragment? = null
    private var loadingDialog: ProgressDialog? = null
    @BindView(R.id.leave_msg) lateinit var leaveMsg: EditText
    @BindView(R.id.price) lateinit var price: LabelLayout
    @BindView(R.id.server) lateinit var server: LabelLayout
    @BindView(R.id.time) lateinit var time: LabelLayout
    @BindView(R.id.total_consume) lateinit var totalConsume: TextView
    @BindView(R.id.user_panel) lateinit var userPanel: View

    private lateinit var defaultTalent: ServiceItem

    /**
     * Keeps the last submitted request so onOrderPlaced can cache the same object; null until the
     * first submit.
     */
    private var orderBuilder: ApiService.OrderRequest? = null
    /**
     * Starts at 1 and is multiplied by defaultTalent.price for both the total and the coupon
     * discount.
     */
    private var quantity = 1
    /**
     * selectedDate is the text shown and sent as serverTime, while selectedCalendar gates coupon
     * loading and the coupon picker and feeds getSecondsFromNow.
     */
    private var selectedDate: String? = null
    private var selectedCalendar: Calendar? = null
    private var selectedTicket: Coupon? = null

    private val dateListener = object : DatePickFragment.DateListener {
        override fun onDatePicked(date: String, calendar: Calendar) {
            selectedDate = date
            selectedCalendar = calendar
            time.contentView?.text = date
            updateOrderPreview()
        }
    }
    private val countListener = object : CountPickerFragment.CountListener {
        override fun onCountPicked(value: Int) {
            quantity = value
            count.contentView?.text = value.toString()
            // The discount is recomputed against the new subtotal, so with price 100 and a count
            // of 3 calculateDiscount receives 300.
            selectedTicket?.let {
                couponTip.text = "优惠${formatYuan(it.calculateDiscount(defaultTalent.price * quantity))}"
            }
            updateTotal()
            updateOrderPreview()
        }
    }
    /**
     * Created once on first use and reused every time the coupon picker opens.
     */
    private val ticketSelect: TicketSelectFragment by lazy {
        TicketSelectFragment()
    }
    private val couponListener = object : TicketSelectFragment.OnTicketSelectedListener {
        override fun onTicketSelected(position: Int, ticket: Coupon) {
            // Routing through onItemSelected means tapping the coupon that is already selected
            // changes nothing.
            onItemSelected(ticket, presenter.getCoupons())
            ticketSelect.dismissAllowingStateLoss()
        }
    }

    override fun getLayoutId(): Int = R.layout.layout_commit_order

    override fun setPresenter(presenter: OrderContract.Presenter) {
        this.presenter = presenter
    }

    override fun initData() {
        // Views are bound only when rootView exists; without it the lateinit fields below throw on
        // first access.
        rootView?.let {
            ButterKnife.bind(this, it)
        }

        time.setOnClickListener(this)
        count.setOnClickListener(this)
        commit.setOnClickListener(this)

        coupon.setOnClickListener(this)
        // Starts in the same no-coupon state that onItemSelected restores when given null.
        couponTip.isEnabled = false
        deleteCoupon.visibility = View.GONE
        deleteCoupon.setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setTitle("下单")
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)

        // Without a cached ServiceItem nothing can be priced, so the activity is finished and
        // injection and binding are skipped.
        val talent = ObjectCache.getInstance().get("talent") as? ServiceItem
        if (talent == null) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().error("Get a null Talent", null)
            }
            activity?.finish()
        } else {
            AndroidSupportInjection.inject(this)

            defaultTalent = talent

            val userModel = TalentUserModel(talent.user)
            userModel.bindView(userPanel)
            bindTalent(talent)

            StatTracker.trackOrderRequest(talent.type?.id ?: "unknown", talent.typeName)

            // The result is ignored; subscribing only makes the request run.
            AppComponentHolder.appc.getApi().prepareOrder(talent.id).subscribeBy(onComplete = {})
        }
    }

    fun bindTalent(talent: ServiceItem) {
        server.contentView?.text = talent.typeName
        price.contentView?.text = talent.priceWithUnit
        count.contentView?.text = quantity.toString()
        updateTotal()
    }

    fun updateTotal() {
        // Example: price 100 and quantity 2 give 200; a coupon discount of 250 makes max return 0
        // instead of -50.
        val priceValue = quantity * defaultTalent.price
        val couponFee = selectedTicket?.calculateDiscount(priceValue) ?: 0
        val total = max(priceValue - couponFee, 0)
        totalConsume.text = "合计: " + formatYuan(total)
    }

    override fun onClick(v: View?) {
        if (v == time) {
            val fragment = datePicker
            if (fragment != null) {
                // A picker already on screen is not shown a second time.
                if (!fragment.isVisible) {
                    fragment.setListener(dateListener)
                    fragment.show(childFragmentManager, "date_picker")
                }
            } else {
                datePicker = DatePickFragment()
                datePicker?.let {
                    it.setListener(dateListener)
                    it.show(childFragmentManager, "date_picker")
                }
            }
        } else if (v == count) {
            val fragment = countPicker
            if (fragment != null) {
                if (!fragment.isVisible) {
                    // The count picker reopens at the current quantity instead of its own default.
                    fragment.setInitialCount(quantity)
                    fragment.setListener(countListener)
                    fragment.show(childFragmentManager, "count_picker")
                }
            } else {
                countPicker = CountPickerFragment()
                countPicker?.let {
                    it.setInitialCount(quantity)
                    it.setListener(countListener)
                    it.show(childFragmentManager, "count_picker")
                }
            }
        } else if (v == commit) {
            // A time is required to submit; a coupon is optional and couponId stays null without
            // one.
            if (selectedDate.isNullOrEmpty()) {
                tip("请选择时间")
            } else {
                val comment = leaveMsg.text.toString().trim()
                val serviceAfter = getSecondsFromNow()
                orderBuilder = ApiService.OrderRequest.Builder().apply {
                    serviceId = defaultTalent.id
                    serverTime = selectedDate!!
                    quantity = this@OrderFragment.quantity
                    this.comment = comment
                    this.serviceAfter = serviceAfter
                    couponId = selectedTicket?.id
                }

                val type = defaultTalent.type
                StatTracker.trackOrderSubmit(type?.id ?: "unknown", defaultTalent.typeName)
                selectedTicket?.let {
                    StatTracker.trackCoupon(it.name, it.id)
                }

                // orderBuilder was assigned just above, and it is kept so onOrderPlaced can cache
                // the same request.
                presenter.placeOrder(defaultTalent, orderBuilder!!)
            }
        } else if (v == coupon) {
            showCouponPicker()
        } else if (v == deleteCoupon) {
            onItemSelected(null, presenter.getCoupons())
        }
    }

    /**
     * Rebuilds a partial request without serverTime, comment or coupon, just enough for the
     * presenter to pick matching coupons.
     */
    private fun updateOrderPreview() {
        // Nothing is loaded until a time exists, since serviceAfter would otherwise be 0.
        if (selectedCalendar != null) {
            val serviceAfter = getSecondsFromNow()
            val request = ApiService.OrderRequest.Builder().apply {
                serviceId = defaultTalent.id
                quantity = this@OrderFragment.quantity
                this.serviceAfter = serviceAfter
            }
            presenter.loadCoupons(request)
        }
    }

    // Seconds between now and the picked service time; 0 while no time is picked.
    private fun getSecondsFromNow(): Int {
        val now = Calendar.getInstance()
        val calendar = selectedCalendar
        // A past time gives a negative count. A time 90 minutes ahead gives 5400, and one 90
        // minutes ago gives -5400.
        val seconds = if (calendar == null) 0L else (calendar.timeInMillis - now.timeInMillis) / 1000
        // Narrowing to Int wraps only for offsets beyond about 68 years.
        return seconds.toInt()
    }

    private fun showCouponPicker() {
        // The coupon list is only loaded after a time is picked, so the picker is refused before
        // that.
        if (selectedCalendar == null) {
            tip("请先选择时间")
            return
        }

        val coupons = presenter.getCoupons()
        if (coupons == null || coupons.isEmpty()) {
            tip("无可用优惠券")
            return
        }

        // Passing the current selection lets the picker mark it among the listed coupons.
        ticketSelect.setSelectedTicket(selectedTicket)
        ticketSelect.setTickets(coupons)
        ticketSelect.setListener(couponListener)
        ticketSelect.show(childFragmentManager, "coupon")
    }

    override fun onLoadStart() {
        // The dialog and its message are created once and reused for later submits.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog(context, 0, null, false, null)
            loadingDialog?.setMessage("正在下单，请稍候...")
        }
        loadingDialog?.show()
    }

    override fun onError(normally: Boolean, throwable: Throwable?) {
        // The dialog is dismissed for every error, but when normally is false no tip follows.
        loadingDialog?.dismiss()

        if (!normally) return
        // ApiException maps its errcode through ErrorMessages, HttpException shows status text and
        // code, and the ErrorCodeException alias shows its userMessage.
        when (throwable) {
            is ApiException -> {
                tip("无法生成订单 (${ErrorMessages.getOrderMessage(throwable.error.errcode)})")
            }
            is HttpException -> tip("无法生成订单 - ${throwable.message()} ${throwable.code()}")
            is ApiException2 -> tip("无法生成订单 - ${throwable.userMessage}")
            else -> tip("无法生成订单")
        }
    }

    override fun onOrderPlaced(order: Transaction2) {
        val activity = activity
        // Only an OrderConfirmActivity host moves on to payment; under any other host the result
        // leaves the screen unchanged.
        if (activity is OrderConfirmActivity) {
            val cache = ObjectCache.getInstance()
            cache.put("talent", defaultTalent)
            cache.put("order", order)
            // The coupon and request keys are written only when present, so a stale value from an
            // earlier order may stay in the cache.
            selectedTicket?.let { cache.put("coupon", it) }
            orderBuilder?.let { cache.put("orderBuilder", it) }

            activity.showPayFragment()
        }
    }

    override fun onItemSelected(coupon: Coupon?, coupons: List<Coupon>?) {
        // Reselecting the same coupon, or null when none is set, is a no-op; null resets the tip,
        // disables it and hides the delete button.
        if (selectedTicket != coupon) {
            selectedTicket = coupon
            if (coupon == null) {
                couponTip.setText(R.string.no_use_ticket)
                couponTip.isEnabled = false
                deleteCoupon.visibility = View.GONE
            } else {
                // The discount uses the subtotal before any coupon, e.g. price 50 and quantity 4
                // pass 200.
                val total = defaultTalent.price * quantity
                couponTip.text = "优惠${formatYuan(coupon.calculateDiscount(total))}"
                couponTip.isEnabled = true
                deleteCoupon.visibility = View.VISIBLE
            }
            updateTotal()
        }
    }
}
