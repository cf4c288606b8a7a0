/*
 * Shows a full-width popup below an anchor view that asks the current user to accept or refuse an
 * order step, and passes the answer to an OrderFlowPresenter. bindOrder picks a handler from the
 * user's role for the order: ServerHolder for Role.Liver, CustomerHolder otherwise. The popup is
 * shown only when that handler accepts the order's status. Button clicks go through one shared
 * listener to the current handler, which sends a command string through the presenter. The
 * presenter calls back through the OrderFlowContract.View overrides at the end of the class, and
 * the tip panel toggles the message box.
 */
package xy.ixbero.vvlive.android.ui.order

import android.content.Context
import android.graphics.Rect
import android.support.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import butterknife.ButterKnife
import com.trello.rxlifecycle2.LifecycleTransformer
import com.trello.rxlifecycle2.RxLifecycle
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.Observable
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.model.OrderIdHolder
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.ui.order.flow.OrderFlowContract
import xy.ixbero.vvlive.android.ui.order.flow.OrderFlowPresenter
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.util.getErrorCode

class QuickOrderPopup(private val context: Context, private val anchor: View) : OrderFlowContract.View {
    private val viewRoot: View
    private var popupWindow: PopupWindow? = null
    private var order: ServiceOrder? = null
    /**
     * Set by bindOrder. It is null until an order is bound and after a null order, so the buttons
     * then do nothing.
     */
    private var flowHandler: FlowHandler? = null
    /**
     * Reused buffer for the anchor's on-screen bounds, refilled on each showPopup.
     */
    private val anchorRect = Rect()

    // 1: message box shown, 2: message box hidden
    private var expandState: Int = 1

    private val tipPanel: View
    private val statusText: TextView

    private val box: View

    private val msgText: TextView
    private val denyButton: Button
    private val okButton: Button

    /**
     * Each holder is created on first use and then kept, so switching roles between orders reuses
     * the same instance.
     */
    private val serverHolderLazy = lazy { ServerHolder() }
    private val serverHolder: ServerHolder
        get() {
            return serverHolderLazy.value
        }

    private val customerHolderLazy = lazy { CustomerHolder() }
    private val customerHolder: CustomerHolder
        get() = customerHolderLazy.value

    /**
     * Created with this popup as its view, so the presenter's callbacks land in the overrides
     * below.
     */
    private val flowController = OrderFlowPresenter(this)

    init {
        // Inflated with no parent; it becomes the popup's content once ensurePopupWindow wraps it.
        viewRoot = LayoutInflater.from(context).inflate(R.layout.layout_quick_order_flowing, null, false)
        tipPanel = ButterKnife.findById(viewRoot, R.id.tip_panel)

        statusText = ButterKnife.findById(viewRoot, R.id.ui_status)
        box = ButterKnife.findById(viewRoot, R.id.box)

        msgText = ButterKnife.findById(viewRoot, R.id.msg)
        denyButton = ButterKnife.findById(viewRoot, R.id.deny)
        okButton = ButterKnife.findById(viewRoot, R.id.ok)

        // One listener serves all three views and tells them apart by reference.
        val clickListener = View.OnClickListener { view ->
            when {
                view == okButton -> flowHandler?.onConfirm()
                view == denyButton -> flowHandler?.onDeny()
                view == tipPanel -> {
                    // State 1 (box shown) leads to expand, which hides the box; state 2 leads to
                    // collapse, which shows it again.
                    if (expandState == 1) expand()
                    else collapse()
                }
            }
        }

        denyButton.setOnClickListener(clickListener)
        okButton.setOnClickListener(clickListener)
        tipPanel.setOnClickListener(clickListener)
    }

    fun collapse() {
        // Returns early when already in state 1, so no transition starts.
        if (expandState == 1) return
        expandState = 1
        // Animates the visibility change below on the next layout pass; the cast throws if
        // viewRoot is not a ViewGroup.
        TransitionManager.beginDelayedTransition(viewRoot as ViewGroup)
        statusText.setText("收起")
        box.visibility = View.VISIBLE
    }

    fun expand() {
        if (expandState == 2) return
        expandState = 2
        TransitionManager.beginDelayedTransition(viewRoot as ViewGroup)
        statusText.text = "展开"
        box.visibility = View.GONE
    }

    fun bindOrder(order: ServiceOrder?) {
        this.order = order
        // The presenter receives the order, including null, before any other step.
        flowController.setOrder(this.order)
        if (order == null) {
            this.flowHandler = null
            hidePopup()
            return
        }
        val people = UserManager.instance.getRole(order)
        if (people == Role.Liver) {
            flowHandler = serverHolder
        } else {
            flowHandler = customerHolder
        }
        // The local copy lets the compiler smart-cast the mutable field to non-null.
        val flowHandler = flowHandler


        if (flowHandler == null) return
        // Example: a Role.Liver user sees the popup for status 10, while the same user gets
        // hidePopup for status 30.
        if (flowHandler.accepts(order)) {
            showPopup()
            // Each accepted order resets the popup to the shown message box.
            collapse()
            flowHandler.updatePrompt(order)
        } else {
            hidePopup()
        }
    }

    private fun ensurePopupWindow() {
        if (popupWindow == null) {
            // The window is not focusable (last argument false); it matches the parent width and
            // wraps the content height.
            popupWindow = PopupWindow(viewRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        }
    }

    fun showPopup() {
        ensurePopupWindow()
        popupWindow?.let { popupWindow  ->
            anchor.getGlobalVisibleRect(anchorRect)
            // Placed at the left edge with its top at the anchor's bottom in screen coordinates;
            // an anchor spanning y 200 to 320 puts the popup at y 320.
            popupWindow.showAtLocation(anchor, Gravity.LEFT or Gravity.TOP, 0, anchorRect.bottom)
        }
    }

    fun hidePopup() {
        // Does nothing before the first showPopup, because the window is created lazily.
        popupWindow?.dismiss()
    }

    /**
     * accepts decides whether the popup appears, updatePrompt sets the message, and onDeny and
     * onConfirm send the presenter command.
     */
    private abstract inner class FlowHandler {
        open fun accepts(order: ServiceOrder): Boolean {
            return true
        }

        abstract fun onDeny()

        abstract fun onConfirm()

        abstract fun updatePrompt(order: ServiceOrder)
    }

    private inner class CustomerHolder : FlowHandler() {
        override fun accepts(order: ServiceOrder): Boolean {
            // For a non-Liver user, only status 30 shows the popup.
            return order.orderStatus == 30
        }

        override fun updatePrompt(order: ServiceOrder) {
            // When the order has a type, its name is appended in brackets.
            if (order.orderStatus == 30) {
                val type = order.type
                msgText.text = if (type != null) {
                    "对方希望现在为您服务，是否同意开始 [" + type.name + "]"
                } else {
                    "对方希望现在为您服务，是否同意开始"
                }
            }
        }

        override fun onDeny() {
            flowController.sendCommand("denystart")
        }

        override fun onConfirm() {
            flowController.sendCommand("confirmstart")
        }
    }

    private inner class ServerHolder : FlowHandler() {
        override fun accepts(order: ServiceOrder): Boolean {
            // For a Role.Liver user, only status 10 shows the popup.
            return order.orderStatus == 10
        }

        override fun updatePrompt(order: ServiceOrder) {
            if (order.orderStatus == 10) {
                val type = order.type
                msgText.text = if (type != null) {
                    "你收到一个来自对方的新订单, 是否同意接单 [" + type.name + "]"
                } else {
                    "你收到一个来自对方的新订单, 是否同意接单"
                }
            }
        }

        override fun onDeny() {
            flowController.sendCommand("deny")
        }

        override fun onConfirm() {
            flowController.sendCommand("confirm")
        }
    }

    //region [LifecycleActivity]
    override fun <T> createConsumer(): LifecycleTransformer<T> {
        // Without a LifecycleActivity, the fallback binds to a lifecycle that never emits, so
        // streams are never cut short by DESTROY.
        return if (context is LifecycleActivity) {
            (context as LifecycleActivity).createConsumer()
        } else {
            RxLifecycle.bindUntilEvent(Observable.never<ActivityEvent>(), ActivityEvent.DESTROY)
        }
    }
    //endregion

    override fun setPresenter(presenter: OrderFlowContract.Presenter) {

    }

    override fun refreshOrder() {
        order?.let {
            // Posts the order's id and status on RxBus; nothing is reloaded here.
            RxBus.instance.post(OrderIdHolder(it.id, it.orderStatus))
        }
    }

    override fun onLoadStart() {

    }

    override fun onError(showToast: Boolean, throwable: Throwable?) {
        if (showToast) {
            // A missing throwable, or an error code of -1, produces the toast without the detail
            // message.
            val code = throwable?.let(::getErrorCode) ?: -1
            if (code != -1) {
                val string = ErrorMessages.getOrderMessage(code)
                Toast.makeText(context, "订单状态错误 $string", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "订单状态错误", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
