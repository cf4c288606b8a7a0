package xy.ixbero.vvlive.android.ui.order.flow

import android.view.View
import android.widget.TextView
import butterknife.ButterKnife
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.ServiceOrder

/**
 * Epoxy model that renders one flow message row showing its time and text. MsgHolder finds the two
 * TextViews once when its view is created, and bind fills them from the message for each display.
 * The model id is the layout resource id, so every instance gets the same id.
 */
class OrderFlowMsgModel(private val order: ServiceOrder, private val message: FlowMsg)
    : EpoxyModelWithHolder<OrderFlowMsgModel.MsgHolder>() {

    init {
        id(R.layout.inc_item_flow_msg)
    }

    override fun getDefaultLayout(): Int {
        return R.layout.inc_item_flow_msg
    }

    override fun bind(holder: MsgHolder) {
        super.bind(holder)
        holder.time.text = message.time
        holder.msg.text = message.msg
    }

    override fun createNewHolder(): MsgHolder {
        return MsgHolder()
    }

    open class MsgHolder : EpoxyHolder() {

        lateinit var time: TextView
        lateinit var msg: TextView

        override fun bindView(view: View) {
            time = ButterKnife.findById(view, R.id.time)
            msg = ButterKnife.findById(view, R.id.msg)
        }

    }
}
