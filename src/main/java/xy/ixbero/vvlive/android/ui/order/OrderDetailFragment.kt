/*
 * Shows one service order: type, price, status, service time, quantity, buyer comment and total,
 * plus a panel for the other party. Inputs arrive through the ObjectCache keys talent, order and
 * orderId; onActivityCreated resolves the id, then loadOrderDetail fetches the order from the API
 * and fills the views, also fetching the partner and deriving the role. An RxBus OrderIdHolder
 * event carrying the same id triggers a reload. The role decides what a status tap does, whether
 * the comment menu item appears, and how the total is phrased.
 */
package xy.ixbero.vvlive.android.ui.order

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.model.OrderIdHolder
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.model2.OrderStatus
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.talent.epoxy.TalentUserModel
import xy.ixbero.vvlive.android.ui.im.ChatActivity
import xy.ixbero.vvlive.android.ui.order.flow.SingleOrderFlowActivity
import xy.ixbero.vvlive.android.user.UserCache
import xy.ixbero.vvlive.android.user.UserManager
import ixbero.vvlive.android.view.LabelLayout

class OrderDetailFragment : LazyFragment() {
    private val api: ApiService = AppComponentHolder.appc.getApi()
    /**
     * Comes from the cache or, failing that, is built from the fetched order; its user is set once
     * the partner loads.
     */
    private var talent: ServiceItem? = null
    /**
     * The other party of the order; while it is null, each detail load fetches it.
     */
    private var partner: User? = null
    private var order: ServiceOrder? = null
    /**
     * The current user's role in this order, Role.None until the first detail load, and status
     * taps do nothing while it stays None.
     */
    private var role = Role.None
    /**
     * Set in onActivityCreated from the cache or from the cached order's id; the API request and
     * the RxBus filter both use it.
     */
    private lateinit var orderId: String

    /**
     * View fields are bound by ButterKnife in initData; reading one before binding throws, as they
     * are lateinit.
     */
    @BindView(R.id.user_panel)
    lateinit var userPanel: View
    @BindView(R.id.talent)
    lateinit var talentName: LabelLayout
    @BindView(R.id.price)
    lateinit var price: LabelLayout
    @BindView(R.id.status)
    lateinit var status: LabelLayout
    @BindView(R.id.server_time)
    lateinit var serverTime: LabelLayout
    @BindView(R.id.comment)
    lateinit var commentText: TextView
    @BindView(R.id.count)
    lateinit var count: TextView
    @BindView(R.id.total_consume)
    lateinit var totalConsume: TextView
    @BindView(R.id.im_msg)
    lateinit var goIm: Button


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called, which adds the comment item.
        setHasOptionsMenu(true)
    }

    @Suppress("USELESS_CAST")
    override fun initData() {
        rootView?.run {
            ButterKnife.bind(this@OrderDetailFragment as Any, this)
        }

        status.setOnClickListener(StatusClickListener())

        // Opens a chat with the other party of the order
        goIm.setOnClickListener {
            // The chat target is whichever of server and customer the current user is not; if the
            // user matches neither, or the needed id is missing, the tap does nothing.
            val u = UserManager.instance.user ?: return@setOnClickListener
            val o = order ?: return@setOnClickListener
            val imcId = if (u.id == o.server?.id) {
                o.customer?.id ?: return@setOnClickListener
            } else if (u.id == o.customer?.id) {
                o.server?.id ?: return@setOnClickListener
            } else return@setOnClickListener

            // The id is handed over through ObjectCache under imcId rather than as an intent
            // extra.
            ObjectCache.getInstance().put("imcId", imcId)
            startActivity(Intent(activity, ChatActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.layout_order_detail

    @Suppress("DEPRECATED_IDENTITY_EQUALS")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each cache entry is optional: a wrong type becomes null through as?, and a missing
        // orderId becomes an empty string.
        talent = ObjectCache.getInstance()["talent"] as? ServiceItem
        order = ObjectCache.getInstance()["order"] as? ServiceOrder
        orderId = ObjectCache.getInstance()["orderId"] as? String ?: ""

        // With neither an id nor an order there is nothing to load, so the screen closes.
        if (orderId.isEmpty() && order === null) {
            Logger.getDefault().error("order id is empty. $orderId", null)
            activity?.finish()
            return
        }
        // An empty id falls back to the cached order's id.
        if (orderId.isEmpty()) {
            val o = order ?: return
            orderId = o.id
        }

        setTitle("订单信息")

        // A cached item lets the user panel and price show before the network load completes.
        talent?.run {
            showUserPanel(user)
            showTalentInfo(this)
        }

        loadOrderDetail()

        // Only OrderIdHolder events whose orderId matches this screen's id cause a reload; others
        // are ignored.
        RxBus.instance
                .observeOfType(OrderIdHolder::class.java)
                .compose(createConsumer<OrderIdHolder>())
                .subscribeBy {
                    if (it.orderId == orderId) {
                        loadOrderDetail()
                    }
                }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Only a Guest gets the comment item, and it stays hidden until the order is completed;
        // since each detail load re-requests the menu, visibility follows the latest role and
        // status.
        if (role != Role.Guest) {
            return
        }
        val show = order?.isCompleted() ?: false
        menu?.run {
            // The item is inflated once; later calls find it and only toggle visibility.
            var commentItem = findItem(R.id.comment)
            if (commentItem == null) {
                inflater?.inflate(R.menu.menu_comment, menu)
                commentItem = findItem(R.id.comment)
            }
            commentItem.isVisible = show
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Hands the loaded order to AddCommentActivity through ObjectCache; with no order loaded
        // yet the selection reports false.
        if (item?.itemId == R.id.comment) {
            return order?.run {
                ObjectCache.getInstance().put("order", this)
                startActivity(Intent(activity, AddCommentActivity::class.java))
                true
            } ?: false
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showUserPanel(user: User) {
        // Also records the user as partner, then binds a TalentUserModel tagged with the source
        // orderdetail onto the panel view.
        partner = user
        val userModel = TalentUserModel(user)
        userModel.setSource("orderdetail")
        userModel.bindView(userPanel)
    }

    private fun showTalentInfo(item: ServiceItem) {
        talentName.contentView?.text = item.typeName
        price.contentView?.text = item.priceWithUnit
    }

    private fun showOrderInfo() {
        // With no order the fields are left as they are, but the total is still refreshed.
        order?.run {
            count.text = "x$quantity"
            // A null or empty comment shows a placeholder text instead.
            if (comment.isNullOrEmpty()) {
                commentText.text = "[无]"
            } else {
                commentText.text = comment
            }
            talentName.contentView?.text = type?.name
            serverTime.contentView?.text = serviceTime
            status.contentView?.run {
                // The text depends on both the status code and the role.
                text = OrderStatus.getStatusText(orderStatus, role)
                setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            }
        }

        showTotalConsume()
    }

    /**
     * Without a coupon the transaction amount is shown; with a coupon a Guest sees the discount
     * plus the transaction amount, and any other role sees totalAmount instead.
     */
    private fun showTotalConsume() {

        val order = this@OrderDetailFragment.order
        if (order === null) {
            totalConsume.text = "合计: 0"
            return
        }
        val transaction = order.transactionAmount
        if (!order.hasCoupon()) {
            totalConsume.text = "合计: ${Money.formatYuan(transaction)}"
        } else {
            // The role is recomputed from the order here rather than read from the role field.
            if (UserManager.instance.getRole(order) == Role.Guest) {
                totalConsume.text = "已优惠: ${Money.formatYuan(order.couponDiscount)}, 合计: ${Money.formatYuan(transaction)}"
            } else {
                totalConsume.text = "合计: ${Money.formatYuan(order.totalAmount)}"
            }
        }
    }

    private fun loadOrderDetail() {
        // Each successful response replaces order, fetches the partner if still unknown,
        // recomputes the role, builds a talent item if none came from the cache, then refreshes
        // the views and the menu.
        api.getOrderDetail(ApiService.IdRequest(orderId).toParams())
                .compose(createConsumer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {

                    order = it

                    if (partner == null) {
                        loadPartnerInfo()
                    }

                    role = UserManager.instance.getRole(it)

                    if (talent === null) {
                        // The built item carries only the type and effective price, which is what
                        // showTalentInfo displays.
                        talent = ServiceItem().apply {
                            type = it.type
                            price = it.effectivePrice
                        }.also { ti ->
                            showTalentInfo(ti)
                        }
                    }

                    showOrderInfo()
                    activity?.run {
                        // Makes onCreateOptionsMenu run again with the new role and status.
                        supportInvalidateOptionsMenu()
                    }
                }
    }

    private fun loadPartnerInfo() {
        val o = order ?: return
        val role = UserManager.instance.user

        // If the server's id equals the current user's id the customer is fetched, otherwise the
        // server.
        val user = if (o.server?.id == role?.id) o.customer else o.server

        user?.run {
            // The user is fetched on the io scheduler and delivered on the main thread, where it
            // becomes partner, is attached to talent and fills the panel.
            UserCache
                    .fetchUser(id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy {
                        partner = it
                        talent?.user = it
                        showUserPanel(it)
                    }
        }
    }


    private inner class StatusClickListener : View.OnClickListener {
        override fun onClick(view: View?) {

            // Nothing happens until a load has set both order and role.
            val order = this@OrderDetailFragment.order ?: return
            if (role == Role.None) {
                return
            }

            when (order.orderStatus) {
                // For status 0 a Liver only gets a tip, while other roles open
                // OrderConfirmActivity with onlyToPay set.
                0 -> {
                    if (role == Role.Liver) {
                        tip("等待对方付款")
                    } else {
                        Intent(activity, OrderConfirmActivity::class.java).apply {
                            putExtra("onlyToPay", true)
                            // The order, the talent if present and a rebuilt OrderRequest go into
                            // ObjectCache before the activity starts; the request reuses the
                            // order's service id, time, quantity and comment, with 0 and null as
                            // the last two arguments.
                            with(ObjectCache.getInstance()) {
                                put("order", order)
                                talent?.run {
                                    put("talent", this)
                                }
                                put("orderBuilder", ApiService.OrderRequest(
                                        order.serviceId,
                                        order.serviceTime,
                                        order.quantity,
                                        order.comment,
                                        0,
                                        null
                                ))
                            }
                            startActivity(this)
                        }
                    }
                }
                else -> activity?.run {
                    // Every other status opens SingleOrderFlowActivity with the order and role.
                    SingleOrderFlowActivity.Launcher.start(this, order, role)
                }
            }
        }
    }

}
