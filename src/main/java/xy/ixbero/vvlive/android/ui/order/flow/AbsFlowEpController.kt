/*
 * Base class for Epoxy controllers that build an order's flow screen from its status. Every status
 * check reads getStatus, which subclasses may override. addFlow uses getStatus to add a model only
 * once the status reaches a threshold. Subclasses supply the button behavior. confirmToDo wraps an
 * action in a confirm dialog and needs context set first.
 */
package xy.ixbero.vvlive.android.ui.order.flow

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button

import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel

import java.text.SimpleDateFormat
import java.util.Date

import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.OrderStatus
import xy.ixbero.vvlive.android.model2.ServiceOrder

abstract class AbsFlowEpController(var order: ServiceOrder,
                                   val presenter: OrderFlowContract.Presenter) : EpoxyController() {
    open fun getStatus(): Int {
        return order.orderStatus
    }

    fun statusBefore(target: Int): Boolean {
        return getStatus() < target
    }

    fun statusIs(target: Int): Boolean {
        return getStatus() == target
    }

    fun statusNot(target: Int): Boolean {
        return getStatus() != target
    }

    fun statusAfter(target: Int): Boolean {
        return getStatus() > target
    }

    fun statusIsBeforeOrSuccessDone(): Boolean {
        val status = getStatus()
        // True for any status up to and including 100.
        return status <= 100
    }

    fun isTimeStarted(time: Long): Boolean {
        // Any time above 1000 counts as started, so 0 returns false.
        return time > 1000
    }

    fun statusSuccessDone(): Boolean {
        val status = getStatus()
        return OrderStatus.isFinalStatus(status) && !OrderStatus.isCancelOrRefund(status)
    }

    // Builds the model only once the order has reached minStatus; its id is the status itself
    protected fun addFlow(minStatus: Int, enabled: Boolean, attach: Boolean = true, block: () -> EpoxyModel<*>) {
        val status = getStatus()
        if (status >= minStatus && enabled) {
            val add = block()
            // Because minStatus serves as the model id, each threshold should back only one model
            // per build.
            add.id(minStatus)
            // With attach false, the model is built and given its id but not added to this
            // controller.
            if (attach) add.addTo(this)
        }
    }

    /**
     * Must be assigned before confirmToDo runs, or the lateinit access throws.
     */
    internal lateinit var context: Context

    internal fun confirmToDo(msg: String, buttonTextRes: Int = R.string.dialog_btn_confirmed, block: () -> Unit) {
        CustomDialog.Builder(context)
                .setTitle(R.string.dialog_title_tip)
                .setMessage(msg)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .setPositiveButton(buttonTextRes, ConfirmClickListener(block))
                .show()
    }

    /**
     * The block runs only from the positive button, since the cancel button has a null listener.
     */
    internal class ConfirmClickListener(private val block: () -> Unit) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            block()
        }
    }


    abstract fun doOnAction(button: Button)

    abstract fun doOnBottomAction(button: Button)

    abstract fun bindActionButton(button: Button)

    abstract fun bindBottomButton(view: View, button: Button)

    /**
     * One shared formatter, using the default locale and time zone.
     */
    val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm")

    protected fun toDate(seconds: Long): Date {
        // Multiplies by 1000 because Date takes milliseconds; 1500000000 seconds becomes
        // 1500000000000 ms.
        return Date(seconds * 1000L)
    }

    protected fun toFormatDate(seconds: Long): String {
        return dateFormatter.format(Date(seconds * 1000L))
    }
}
