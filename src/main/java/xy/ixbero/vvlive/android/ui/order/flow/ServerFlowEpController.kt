/*
 * Builds the provider-side order timeline as Epoxy models, one row per step reached, and sets the
 * action button state. buildModels checks the order status step by step and adds a row keyed by
 * that status code, stamped with the matching order timestamp. Steps 10 and 50 add ConfirmBoxModel
 * rows whose buttons send presenter commands; the other steps add OrderFlowMsgModel rows. The
 * action button and its handler use the same status checks, so the two must change together.
 */
package xy.ixbero.vvlive.android.ui.order.flow

import android.view.View
import android.widget.Button

import java.util.Date

import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.OrderStatus
import xy.ixbero.vvlive.android.model2.ServiceOrder

class ServerFlowEpController(order: ServiceOrder, presenter: OrderFlowContract.Presenter) : AbsFlowEpController(order, presenter) {

    override fun buildModels() {
        // order times are in seconds; ids are passed as Number so each step gets its own model id
        val confirmBox = statusIs(10)
        // Exact-status steps show only while the order sits at that status, so the confirm box
        // disappears once the status moves past 10.
        if(getStatus() >= 10 && confirmBox) {
            // Seconds are scaled to milliseconds for Date, so a payTime of 60 becomes Date(60000).
            ConfirmBoxModel(order, FlowMsg(dateFormatter.format(Date(order.payTime * 1000)), "你收到一个新的订单")).apply {
                confirmListener = object : FlowActionListener {
                    override fun onAction(model: ConfirmBoxModel?, index: Int) {
                        presenter.sendCommand("confirm")
                    }
                }
                denyListener = object : FlowActionListener {
                    override fun onAction(model: ConfirmBoxModel?, index: Int) {
                        presenter.sendCommand("deny")
                    }
                }
                id(10 as Number)
                addTo(this@ServerFlowEpController)
            }

        }
        // Excluding status 25 keeps a denied order from also showing the accepted row, since both
        // rows read confirmTime.
        val isaccepted = statusNot(25) && statusIsBeforeOrSuccessDone() && isTimeStarted(order.confirmTime)
        if(getStatus() >= 20 && isaccepted) {
            OrderFlowMsgModel(order, FlowMsg(
                    dateFormatter.format(Date(order.confirmTime * 1000)),
                    "您接受了此订单，请按时服务")).id(20 as Number).addTo(this@ServerFlowEpController)
        }

        val isdenyed = statusIs(25)
        if(getStatus() >= 25 && isdenyed) {
            OrderFlowMsgModel(order, FlowMsg(
                    dateFormatter.format(Date(order.confirmTime * 1000)),
                    "您已拒绝些订单")).id(25 as Number).addTo(this@ServerFlowEpController)
        }

        // Rows gated by isTimeStarted, such as this one and steps 20 and 40, can show together
        // once their timestamps are set and the status has reached their bound.
        val isReqClientStart = statusIsBeforeOrSuccessDone() && isTimeStarted(order.requestStartTime)
        if(getStatus() >= 30 && isReqClientStart) {
            OrderFlowMsgModel(order, FlowMsg(
                    dateFormatter.format(Date(order.requestStartTime * 1000)),
                    "您希望开始服务，等待对方确认")).id(30 as Number).addTo(this@ServerFlowEpController)
        }

        // Status 35 is stamped with requestStartTime, the same time as the start-request row.
        val isDenied = statusIs(35)
        if(getStatus() >= 35 && isDenied) {
            OrderFlowMsgModel(order, FlowMsg(
                    dateFormatter.format(Date(order.requestStartTime * 1000)),
                    "对方不方便现在开始服务，请沟通后再开始")).id(35 as Number).addTo(this@ServerFlowEpController)
        }

        val isserviceStarted = statusIsBeforeOrSuccessDone() && isTimeStarted(order.serviceStartTime)
        if(getStatus() >= 40 && isserviceStarted) {
            OrderFlowMsgModel(order, FlowMsg(
                    dateFormatter.format(Date(order.serviceStartTime * 1000)),
                    "对方已同意开始服务")).id(40 as Number).addTo(this@ServerFlowEpController)
        }

        // The refund request is the second confirm box; its confirm and deny buttons map to the
        // confirmrefund and refuserefund commands.
        val isrefundreq = statusIs(50)
        if(getStatus() >= 50 && isrefundreq) {
            ConfirmBoxModel(order, FlowMsg(
                    dateFormatter.format(Date(order.reqRefundTime * 1000)),
                    "对方请求退款，请沟通后再确定")).apply {
                confirmListener = object : FlowActionListener {
                    override fun onAction(model: ConfirmBoxModel?, index: Int) {
                        presenter.sendCommand("confirmrefund")

                    }
                }
                denyListener = object : FlowActionListener {
                    override fun onAction(model: ConfirmBoxModel?, index: Int) {
                        presenter.sendCommand("refuserefund")
                    }
                }
                id(50 as Number)
                addTo(this@ServerFlowEpController)
            }
        }

        // Status 102 also matches here, so an order at 102 gets both this row, id 55, and the id
        // 102 row below, each stamped with confirmRefundTime.
        val isRefundDisputed = statusIs(55) || statusIs(102)
        if(getStatus() >= 55 && isRefundDisputed) {
            OrderFlowMsgModel(order, FlowMsg(
                    dateFormatter.format(Date(order.confirmRefundTime * 1000)),
                    "您已同意退款")).id(55 as Number).addTo(this@ServerFlowEpController)
        }

        // Rows 59, 100 and 101 carry an empty message and differ only in id and timestamp.
        val isStatus59 = statusIs(59)
        if(getStatus() >= 59 && isStatus59) {
            OrderFlowMsgModel(order, FlowMsg(
                    dateFormatter.format(Date(order.confirmRefundTime * 1000)),
                    "")).id(59 as Number).addTo(this@ServerFlowEpController)
        }

        val isFinished = statusIs(100)
        if(getStatus() >= 100 && isFinished) {
            OrderFlowMsgModel(order, FlowMsg(
                    dateFormatter.format(Date(order.serviceEndTime * 1000)),
                    "")).id(100 as Number).addTo(this@ServerFlowEpController)
        }

        val isCanceled = statusIs(101)
        if(getStatus() >= 101 && isCanceled) {
            OrderFlowMsgModel(order, FlowMsg(
                    dateFormatter.format(Date(order.cancelTime * 1000)),
                    "")).id(101 as Number).addTo(this@ServerFlowEpController)
        }

        val isPlayAccepted = statusIs(102)
        if(getStatus() >= 102 && isPlayAccepted) {
            OrderFlowMsgModel(order, FlowMsg(
                    dateFormatter.format(Date(order.confirmRefundTime * 1000)),
                    "")).id(102 as Number).addTo(this@ServerFlowEpController)
        }

    }

    /**
     * Only statuses 20 and 35 show the start-service button; the in-progress branch and the last
     * branch both hide it and clear its text.
     */
    override fun bindActionButton(btn: Button) {
        // show
        if(statusIs(20) || statusIs(35)) {
            btn.visibility = View.VISIBLE
            btn.setText(R.string.btn_start_server)
        }
        else if(OrderStatus.isInProgress(order.orderStatus)) {
            btn.visibility = View.GONE
            btn.text = ""
        }
        // hide
        else {
            btn.visibility = View.GONE
            btn.text = ""
        }
    }

    override fun doOnAction(btn: Button) {
        if(statusIs(20) || statusIs(35)) {
            // Mirrors bindActionButton: the only command sent is requeststart, for the same two
            // statuses, and other statuses do nothing.
            presenter.sendCommand("requeststart")
        }
        else if(OrderStatus.isInProgress(order.orderStatus)) {

        }
    }

    override fun bindBottomButton(panel: View, btn: Button) {
        // hide
        panel.visibility = View.GONE
    }

    override fun doOnBottomAction(btn: Button) {

    }


}
