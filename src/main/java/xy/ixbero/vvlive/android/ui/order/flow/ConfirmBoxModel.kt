/*
 * Renders one order-flow row with a time, a message and two buttons, and reports button clicks to
 * listeners that the owner sets. bind fills the holder's text views and points one shared click
 * listener at that holder, and unbind detaches it again. ConfirmBoxHolder extends
 * OrderFlowMsgModel.MsgHolder and adds the two buttons. onClick tells the buttons apart by
 * comparing the clicked view with the bound holder's buttons.
 */
package xy.ixbero.vvlive.android.ui.order.flow

import android.view.View
import android.widget.Button

import butterknife.ButterKnife

import com.airbnb.epoxy.EpoxyModelWithHolder

import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.ServiceOrder

class ConfirmBoxModel(private val order: ServiceOrder, private val message: FlowMsg) : EpoxyModelWithHolder<ConfirmBoxModel.ConfirmBoxHolder>() {
    private val clickListener = ButtonClickListener()
    var confirmListener: FlowActionListener? = null
    var denyListener: FlowActionListener? = null


    init {
        // Passes an empty Number vararg as the first id; ServerFlowEpController replaces it with a
        // step id such as 10 or 50 before adding the model.
        id(*arrayOfNulls<Number>(0))
    }


    override fun bind(holder: ConfirmBoxHolder) {
        super.bind(holder)
        holder.time.text = message.time
        holder.msg.text = message.msg

        clickListener.setHolder(holder)
        holder.denyButton.setOnClickListener(clickListener)
        holder.okButton.setOnClickListener(clickListener)
    }

    override fun unbind(holder: ConfirmBoxHolder) {
        super.unbind(holder)
        // With the holder cleared, onClick ignores any click that arrives after unbind.
        clickListener.setHolder(null)
    }

    override fun createNewHolder(): ConfirmBoxHolder {
        return ConfirmBoxHolder()
    }

    override fun getDefaultLayout(): Int {
        return R.layout.inc_item_flow_confirm_box
    }


    class ConfirmBoxHolder : OrderFlowMsgModel.MsgHolder() {
        lateinit var denyButton: Button
        lateinit var okButton: Button

        override fun bindView(view: View) {
            super.bindView(view)
            denyButton = ButterKnife.findById<View>(view, R.id.deny) as Button
            okButton = ButterKnife.findById<View>(view, R.id.ok) as Button
        }



    }

    private inner class ButtonClickListener : View.OnClickListener {
        private var holder: ConfirmBoxHolder? = null

        fun setHolder(holder: ConfirmBoxHolder?) {
            this.holder = holder
        }

        override fun onClick(v: View) {
            holder?.let {
                if (v == it.okButton) {
                    // Ok reports index 1 and deny reports index 2; a null listener makes the click
                    // a no-op.
                    confirmListener?.onAction(this@ConfirmBoxModel, 1)
                } else if (v == it.denyButton) {
                    denyListener?.onAction(this@ConfirmBoxModel, 2)
                }
            }
        }
    }

}
