/*
 * Shows one service order and its flow history, and lets the user act on it. onActivityReady reads
 * the order or its id from ObjectCache, binds whatever is cached, then fetches fresh details.
 * Every fetch result is pushed to the presenter and rebinds the info rows and a role-specific
 * controller. That controller supplies the RecyclerView adapter and drives the two action buttons.
 * The presenter sends commands and asks the fragment to refresh again through refreshOrder.
 * setPresenter and initData must have run before onActivityReady, because it uses the lateinit
 * presenter, orderHolder and list.
 */
package xy.ixbero.vvlive.android.ui.order.flow

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import butterknife.ButterKnife
import retrofit2.HttpException
import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.service.AppComponentHolder

class OrderFlowFragment : LazyFragment(), AttachListener, OrderFlowContract.View {

    companion object

    /**
     * Chooses which controller bindController creates. It stays false, meaning the customer side,
     * unless arguments exist.
     */
    private var isServerRole = false
    lateinit var list: RecyclerView

    private lateinit var baseOrderId: String
    private var order: ServiceOrder? = null
    private lateinit var orderHolder: OrderHolder
    /**
     * Stays null until the first bindController call with a non-null order, so button clicks
     * before that do nothing.
     */
    private var controller: AbsFlowEpController? = null
    private val api = AppComponentHolder.appc.getApi()
    private lateinit var presenter: OrderFlowContract.Presenter

    override fun onHostDestroy(activity: Activity?) {
        presenter.stop()
    }

    override fun setPresenter(presenter: OrderFlowContract.Presenter) {
        this.presenter = presenter
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_order_flowing
    }

    override fun initData() {
        val rootView = rootView
        if (rootView != null) {
            orderHolder = OrderHolder(rootView)
            list = ButterKnife.findById(rootView, R.id.list)

            orderHolder.startButton.setOnClickListener { v ->
                controller?.doOnAction(v as Button)
            }
            orderHolder.doneButton.setOnClickListener { v ->
                if (v is Button) controller?.doOnBottomAction(v)
            }
        }
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        setTitle("订单进程")
    }

    override fun onActivityReady(bundle: Bundle?) {
        super.onActivityReady(bundle)

        // Either cache key is enough. With only "order", its id becomes baseOrderId. With neither
        // key, the method logs and returns, so nothing is bound and the presenter never starts.
        val order = ObjectCache.getInstance().get("order") as? ServiceOrder
        var orderId = ObjectCache.getInstance().get("orderId") as? String
        if (order == null) {
            if (orderId.isNullOrEmpty()) {
                if (Logger.isLogEnabled()) {
                    val e: Throwable? = null
                    Logger.getDefault().error("Unknown order", e)
                }
                return
            }
        }
        if (order != null && orderId.isNullOrEmpty()) {
            orderId = order.id
        }
        val arguments = arguments
        if (arguments != null) {
            // A missing "idRole" counts as 1, so absent or 1 selects the server role; for example,
            // 2 selects the customer controller.
            isServerRole = arguments.getInt("idRole", 1) == 1
        }
        this.order = order
        this.baseOrderId = orderId!!

        // refreshOrder is asynchronous, so the cached order is bound right away and replaced once
        // the fetch completes.
        refreshOrder()
        bindOrderInfo()
        bindController()

        presenter.start()
    }

    private fun bindOrderInfo() {
        order?.let {
            orderHolder.talentName.text = it.type?.name
            orderHolder.count.text = "x${it.quantity}"
            orderHolder.serverTime.text = it.serviceTime
            val comment = it.comment
            orderHolder.comment.text = if (comment.isNullOrEmpty()) "[无]" else it.comment
        }
    }

    private fun bindController() {
        // With only an orderId known, binding waits for the first fetch result.
        val order = order ?: return
        var controller = controller

        // The controller, its context and the list adapter are set up once; later calls only swap
        // in the new order.
        if (controller == null) {
            controller = if (isServerRole) {
                ServerFlowEpController(order, presenter)
            } else CustomerFlowEpController(order, presenter)
            controller.context = context!!
            this.controller = controller

            list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            list.adapter = controller.adapter
        } else {
            controller.order = order
        }

        // Models are rebuilt and the buttons rebound on every call, so their state follows the
        // latest order status.
        controller.requestModelBuild()
        controller.bindActionButton(orderHolder.startButton)
        controller.bindBottomButton(orderHolder.bottomPanel, orderHolder.doneButton)
        // Posted so the scroll runs after the list has laid out the rebuilt items.
        list.post(ScrollToBottomRunnable(list))
    }

    override fun onLoadStart() {

    }

    /**
     * Only failed commands (forCmd true) show a tip. The text comes from the first matching
     * exception type: an API error code mapped by ErrorMessages, an HTTP message and code, a user
     * message, or a generic text.
     */
    override fun onError(forCmd: Boolean, e: Throwable?) {
        if (forCmd) {
            if (e is ApiException) {
                val errcode = e.error.errcode
                tip("订单状态异常 (${ErrorMessages.getOrderMessage(errcode)})")
            } else if (e is HttpException) {
                tip("订单状态异常 - ${e.message()} ${e.code()}")
            } else if (e is xy.ixbero.vvlive.android.util.ErrorCodeException) {
                tip("订单状态异常 - ${e.userMessage}")
            } else tip("订单状态异常")
        }
    }

    /**
     * 刷新訂單
     */
    override fun refreshOrder() {
        // Results are observed on the main thread because the handler updates views. Each result
        // also goes to the presenter, so sendCommand uses the latest order id.
        api.getOrderDetail(ApiService.IdRequest(baseOrderId).toParams())
                .compose(createConsumer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    order = it
                    presenter.setOrder(it)
                    bindOrderInfo()
                    bindController()
                }
    }

    /**
     * Looks up the order info views and buttons once from the fragment root view.
     */
    class OrderHolder(itemView: View) {
        val talentName: TextView = ButterKnife.findById(itemView, R.id.talent_name)
        val count: TextView = ButterKnife.findById(itemView, R.id.count)
        val serverTime: TextView = ButterKnife.findById(itemView, R.id.server_time)
        val comment: TextView = ButterKnife.findById(itemView, R.id.comment)
        val startButton: Button = ButterKnife.findById(itemView, R.id.start_server)
        val doneButton: Button = ButterKnife.findById(itemView, R.id.done_server)
        val bottomPanel: View = ButterKnife.findById(itemView, R.id.bottom_panel)
    }
}
