/*
 * Displays a text chat message and lets a long press on its box copy the text to the clipboard.
 * The popup menu is built lazily on the first long press and anchored to box. bind sets the text,
 * the send indicator, the text colour for self messages and the avatar.
 */
package xy.ixbero.vvlive.android.ui.im.message

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.v7.widget.PopupMenu
import android.view.View
import android.widget.TextView
import android.widget.Toast
import butterknife.ButterKnife
import com.base.ui.util.DensityUtil
import org.jetbrains.anko.textColor
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.chat.message.SendStatus
import xy.ixbero.android.chat.message.TextMessage
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.im.ChatItemHelper
import xy.ixbero.vvlive.android.ui.im.ChatItemHolder

class TextCopyHolder(itemView: View) : ChatItemHolder(itemView) {

    private val sendStateView: View? = ButterKnife.findById(itemView, R.id.send_state)

    val textView: TextView = ButterKnife.findById(itemView, R.id.text)

    /**
     * Created only from the long-click listener, which is attached only when box is non-null, so
     * the !! below holds on that path. A click on any item copies textView's current text under
     * the label "im" and shows a short toast.
     */
    private val popMenu by lazy {
        val menu = PopupMenu(getContext(), box!!)
        menu.inflate(R.menu.menu_msg_copy)
        menu.setOnMenuItemClickListener {
            val cmb = getContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cmb.primaryClip = ClipData.newPlainText("im", textView.text)
            val toast = Toast.makeText(getContext(), "文本已复制", Toast.LENGTH_SHORT)
            toast.show()
            true
        }
        return@lazy menu
    }

    init {

        if (ChatItemHelper.isExtended(itemViewType)) {
            // Extended view types cap the text width at the device width less 120 dp.
            textView.maxWidth = UiConfig.deviceWidth - DensityUtil.dp(120)
        }

        box?.setOnLongClickListener {
            popMenu.show()
            true
        }
    }

    override fun bind(holder: ChatItemHolder, position: Int, glide: ImageLoader, msg: ChatMessage) {
        super.bind(holder, position, glide, msg)

        (msg as? TextMessage)?.let {
            textView.text = it.charSequence
        }

        if (msg.isSelf) {
            val m = msg.message
            if (m != null) {
                sendStateView?.visibility = if (msg.status == SendStatus.Sending) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            // Self messages are drawn in opaque white; the colour is set only for them.
            textView.textColor = 0xFFFFFFFF.toInt()
        }

        if (!msg.isSelf) {
            loadAvatarByUserId(msg.getPeer(), glide)
        } else {
            loadAvatar(glide)
        }
    }
}
