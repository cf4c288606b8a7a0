/*
 * Binds a plain text chat row: the avatar is hidden once at construction and again on each bind,
 * and bind also clears the bubble background, hides the send-state view and shows the message's
 * display text.
 */
package xy.ixbero.vvlive.android.ui.im.message

import android.view.View
import android.widget.TextView
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ui.im.ChatItemHolder

class TextMessageHolder(itemView: View) : ChatItemHolder(itemView) {

	private val sendStateView: View? = itemView.findViewById<View>(R.id.send_state)
	private val msgText: TextView = itemView.findViewById<TextView>(R.id.msg)

	init {
		avatar?.visibility = View.GONE
	}

	override fun bind(holder: ChatItemHolder, position: Int, glide: ImageLoader, msg: ChatMessage) {
		super.bind(holder, position, glide, msg)
		box?.background = null
		sendStateView?.visibility = View.GONE
		avatar?.visibility = View.GONE
		msgText.text = msg.displayText
	}

}
