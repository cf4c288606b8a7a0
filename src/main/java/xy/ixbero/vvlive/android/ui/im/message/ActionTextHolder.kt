/*
 * Shows a chat item with a text line, a timestamp and an optional action button, and turns a press
 * on that button into a push-action request. bind stores the message and derives the button's
 * visibility from the action of a CustomMessage; onClick reads the stored message back, so bind
 * must run before a click does anything.
 */
package xy.ixbero.vvlive.android.ui.im.message

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import butterknife.ButterKnife
import com.tencent.TIMMessageStatus
import org.jetbrains.anko.textResource
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.chat.message.CustomMessage
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.im.ChatItemHolder

class ActionTextHolder(itemView: View) : ChatItemHolder(itemView), View.OnClickListener {

    private val sendStateView: View? = ButterKnife.findById(itemView, R.id.send_state)

    private val dividerView: View? = ButterKnife.findById(itemView, R.id.divider)

    private val textView: TextView = ButterKnife.findById(itemView, R.id.text)

    private val actionButton: Button = ButterKnife.findById(itemView, R.id.action)

    init {
        actionButton.setOnClickListener(this)
    }

    override fun bind(holder: ChatItemHolder, position: Int, glide: ImageLoader, msg: ChatMessage) {
        // The field is set here rather than through super.bind, and the CustomMessage check below
        // and onClick both read it.
        message = msg

        textView.text = msg.displayText
        val timeView = msgTime
        timeView.visibility = View.VISIBLE
        timeView.text = msg.timeText

        if (msg.isSelf) {
            val message = msg.message
            if (message != null) {
                // The send-state view shows only while the underlying message is Sending and is
                // hidden for any other status; other messages leave it untouched.
                sendStateView?.visibility = if (message.status() == TIMMessageStatus.Sending) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }

        // Stays false for a message that is not a CustomMessage or has no action, so the block
        // below hides the button and divider in those cases as well.
        var found = false

        (message as? CustomMessage)?.let { cm ->
            val data = cm.data2.action
            if (data != null) {
                found = true
                // Type 0 hides the button; any other type shows it, labelled with the action's
                // text or with go_detail when that text is null or empty.
                if (data.type != 0) {
                    actionButton.visibility = View.VISIBLE
                    dividerView?.visibility = View.VISIBLE
                    val notEmpty = !data.text.isNullOrEmpty()
                    if (notEmpty) {
                        actionButton.text = data.text
                    } else {
                        actionButton.textResource = R.string.go_detail
                    }
                } else {
                    actionButton.visibility = View.GONE
                    dividerView?.visibility = View.GONE
                }
            }
        }

        if (!found) {
            actionButton.visibility = View.GONE
            dividerView?.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {

        val m = message as? CustomMessage ?: return

        if (adapterPosition == RecyclerView.NO_POSITION) {
            return
        }

        if (v == actionButton) {
            openDetail(m)
        }
    }

    private fun openDetail(message: CustomMessage) {
        // The message is ignored when data2 equals CustomMessage.emptyData or its action is null;
        // otherwise the action goes to the push-action handler with the current context.
        if (message.data2 != CustomMessage.emptyData) {
            val action = message.data2.action
            if (action != null) {
                AppComponentHolder.appc.getPushAction().tryHandle(getContext(), action)
            }
        }
    }
}
