/*
 * Drives the customer's side of an order-flow screen from the status of the ServiceOrder held by
 * AbsFlowEpController. It sets the text, visibility and style of the action button and the bottom
 * button. It turns taps on them into confirmation dialogs that send text commands to the
 * presenter. It also builds a timeline of status messages. Each binding method and its tap handler
 * test the status in the same order, so a button's label matches what a tap on it sends.
 */
package xy.ixbero.vvlive.android.ui.order.flow

import android.content.DialogInterface
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.OrderStatus
import xy.ixbero.vvlive.android.model2.ServiceOrder
import java.util.Date

/**
 * Customer-facing variant of AbsFlowEpController; the order and presenter passed in are used
 * through the base class for all status checks and commands.
 */
class CustomerFlowEpController(
        order: ServiceOrder,
        presenter: OrderFlowContract.Presenter)
    : AbsFlowEpController(order, presenter) {

    override fun bindActionButton(btn: Button) {
        val btnForCancelOrder: Boolean

        // Branches are tried top to bottom and the first match wins. For example, status 40 falls
        // through to the else branch and shows "申请退款" (apply for refund), while status 50 hides
        // the button if neither of the two earlier checks matched.
        when {
            statusIs(10) -> {
                btn.visibility = View.VISIBLE
                btn.text = "取消订单"
                btnForCancelOrder = true
            }

            OrderStatus.isFinalStatus(getStatus()) -> {
                btn.visibility = View.GONE
                btn.text = "已结束"
                btnForCancelOrder = true
            }

            getStatus() == 50 -> {
                btn.visibility = View.GONE
                btnForCancelOrder = true
            }

            else -> {
                btn.visibility = View.VISIBLE
                btn.text = "申请退款"
                btnForCancelOrder = false
            }
        }

        // Every branch except the refund one sets btnForCancelOrder to true and gets the red
        // background with white text. The refund branch gets the white background and a colour
        // state list in place of a single colour.
        if (btnForCancelOrder) {
            btn.backgroundResource = R.drawable.bg_button_r
            btn.textColor = ContextCompat.getColor(context, R.color.white)
        } else {
            btn.backgroundResource = R.drawable.bg_button_w
            btn.setTextColor(ContextCompat.getColorStateList(context, R.color.btn_color_r))
        }
    }

    /**
     * Follows the same branch order as bindActionButton. Status 50 has no branch of its own here,
     * so a tap at 50 would reach the refund dialog; bindActionButton hides the button at that
     * status.
     */
    override fun doOnAction(btn: Button) {
        when {
            statusIs(10) -> {
                // The negative button gets a null listener, so only the positive button sends a
                // command.
                CustomDialog.Builder(context)
                        .setTitle(R.string.dialog_title_tip)
                        .setMessage("对方尚未回应，您是否确定现在取消订单？")
                        .setNegativeButton(R.string.dialog_btn_cancel, null)
                        .setPositiveButton(R.string.dialog_btn_confirmed, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                presenter.sendCommand("cancel")
                            }
                        })
                        .show()
            }

            OrderStatus.isFinalStatus(getStatus()) -> {
                // Final statuses send nothing, matching the hidden button.
                return
            }

            else -> {
                CustomDialog.Builder(context)
                        .setTitle(R.string.dialog_title_tip)
                        .setMessage("您是否确定要向对方申请退款，请确认已与对方沟通好后，再申请退款，申请后现在的服务可能会被中断！")
                        .setNegativeButton(R.string.dialog_btn_cancel, null)
                        .setPositiveButton(R.string.dialog_btn_confirmed, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                presenter.sendCommand("reqrefund")
                            }
                        })
                        .show()
            }
        }
    }

    /**
     * The panel is shown only for non-final statuses of 40 and above. Everything below 40 hides
     * it.
     */
    override fun bindBottomButton(panel: View, btn: Button) {
        when {
            OrderStatus.isFinalStatus(getStatus()) -> {
                panel.visibility = View.GONE
            }

            // The range includes both ends and is tested before the >= 40 branch, so 55 lands here
            // and not in the next branch.
            getStatus() in 50 .. 59 -> {
                panel.visibility = View.VISIBLE
                btn.text = "确认服务完成"
            }

            // Reached for 40 to 49 and for any non-final status of 60 or more.
            getStatus() >= 40 -> {
                panel.visibility = View.VISIBLE
                btn.visibility = View.VISIBLE
                btn.text = "确认服务完成"
            }

            else -> {
                panel.visibility = View.GONE
            }
        }
    }

    /**
     * Mirrors bindBottomButton. Inside 50..59 the user must confirm a warning that the payment
     * still goes to the other party. From 40 upward outside that range, "complete" is sent at
     * once. Below 40 a tap does nothing.
     */
    override fun doOnBottomAction(btn: Button) {
        if (OrderStatus.isFinalStatus(getStatus())) {
            return
        }

        when (getStatus()) {
        in 50 .. 59 -> {

            CustomDialog.Builder(context)
                    .setTitle(R.string.dialog_title_tip)
                    .setMessage("您申请过退款，确认服务完成后，款项还是会打给对方！如需要再次申请退款，请联系客服介入。")
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .setPositiveButton(R.string.dialog_btn_confirmed, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            presenter.sendCommand("complete")
                        }
                    })
                    .show()

        }
        else -> {
            if (getStatus() >= 40) {
                presenter.sendCommand("complete")
            }
        }
        }
    }

    /**
     * Adds timeline entries in ascending status order, each model id set to the status it
     * describes. Stored times are in seconds and are multiplied by 1000 because Date takes
     * milliseconds. For example, a payTime of 1,500,000,000 becomes 1,500,000,000,000 ms before
     * dateFormatter formats it.
     */
    override fun buildModels() {

        // The payment entry appears only once isTimeStarted reports true for payTime, so a pay
        // time that has not yet started leaves it out.
        if (getStatus() >= 10 && isTimeStarted(order.payTime)) {

            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.payTime * 1000)), "对方已收到订单，待确认中"))
                    .id(10)
                    .addTo(this)
        }

        val isConfirmed = statusIs(20)
        if (getStatus() >= 20 &&
                isConfirmed) {

            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.confirmTime * 1000)),"对方已接单"))
                    .id(20)
                    .addTo(this)
        }

        if (getStatus() >= 25 && statusIs(25)) {
            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.confirmTime * 1000)),"对方拒绝接单, 款项将退回您的账户"))
                    .id(25)
                    .addTo(this)
        }

        val isWaitingConfirm = statusIs(30)
        if (getStatus() >= 30 && isWaitingConfirm) {

            // At status 30 a box with confirm and deny actions is shown in place of a plain
            // message.
            ConfirmBoxModel(order,
                        FlowMsg(dateFormatter.format(Date(order.requestStartTime * 1000)),
                                "对方希望现在为您服务，请沟通后再同意哦!"))
                    .apply {
                        // Confirming sends "confirmstart" and denying sends "denystart". The model
                        // and action arguments are ignored.
                        confirmListener = object : FlowActionListener {
                            override fun onAction(model: ConfirmBoxModel?, action: Int) {
                                presenter.sendCommand("confirmstart")
                            }
                        }
                        denyListener = object : FlowActionListener {
                            override fun onAction(model: ConfirmBoxModel?, action: Int) {
                                presenter.sendCommand("denystart")
                            }
                        }
                    }
                    .id(30)
                    .addTo(this)

        }

        // A plain message about the start request is shown once the status is past 35 and before
        // or at a successful finish, and only if requestStartTime has started.
        val isBeforeStart = (statusAfter(35) && statusIsBeforeOrSuccessDone() &&
                isTimeStarted(order.requestStartTime))

        if (getStatus() >= 30 && isBeforeStart) {
            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.requestStartTime * 1000)),"对方希望现在为您服务"))
                    .id(30)
                    .addTo(this)
        }

        val isClientApprovedStart = statusIs(35)
        if (getStatus() >= 35 &&
                isClientApprovedStart) {

            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.requestStartTime * 1000)),"已通知对方，您希望稍候再开始服务"))
                    .id(35)
                    .addTo(this)
        }

        // The service-start entry depends on serviceStartTime having started, not only on the
        // status value.
        val isStarted = statusIsBeforeOrSuccessDone() &&
                isTimeStarted(order.serviceStartTime)
        if (getStatus() >= 40 && isStarted) {

            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.serviceStartTime * 1000)),"您已同意开始服务"))
                    .id(40)
                    .addTo(this)
        }

        val isRefundRequested = statusIs(50)
        if (getStatus() >= 50 && isRefundRequested) {

            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.reqRefundTime * 1000)),"您已申请退款"))
                    .id(50)
                    .addTo(this)
        }

        // Status 102 also matches here, so a refunded order shows both "对方已同意退款" (the other party
        // agreed to the refund) and the later "已退款" (refunded) entry. Both use confirmRefundTime.
        val isRefundConfirmed = statusIs(55) || statusIs(102)
        if (getStatus() >= 55 && isRefundConfirmed) {

            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.confirmRefundTime * 1000)),"对方已同意退款"))
                    .id(55)
                    .addTo(this)
        }

        // The refusal entry reuses confirmRefundTime as its timestamp.
        if (getStatus() >= 59 && statusIs(59)) {

            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.confirmRefundTime * 1000)),"对方拒绝退款"))
                    .id(59)
                    .addTo(this)
        }

        val isFinished = statusIs(100)
        if (getStatus() >= 100 && isFinished) {

            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.serviceEndTime * 1000)),"服务已结束"))
                    .id(100)
                    .addTo(this)
        }

        if (getStatus() >= 101 && statusIs(101)) {

            // The cancelled entry is the only one that reads cancelTime.
            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.cancelTime * 1000)),"订单已取消"))
                    .id(101)
                    .addTo(this)
        }

        if (getStatus() >= 102 && statusIs(102)) {

            OrderFlowMsgModel(order, FlowMsg(dateFormatter.format(Date(order.confirmRefundTime * 1000)),"已退款"))
                    .id(102)
                    .addTo(this)
        }

    }
}
