/*
 * Binds one chat row in a RecyclerView and loads its avatar. bind stores the message, attaches the
 * profile-opening click listener to the avatar for messages not sent by self, and shows the time
 * label only when the message's isRead flag is set. The avatar loaders and the click listener read
 * users from info, so info has to be assigned before they run, or they do nothing. Avatar and box
 * are optional views, so row layouts without them still bind.
 */
package xy.ixbero.vvlive.android.ui.im

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import butterknife.ButterKnife
import org.jetbrains.anko.imageResource
import xy.ixbero.android.lifecycle.host.ContextHolder
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity

open class ChatItemHolder(itemView: View)
    : RecyclerView.ViewHolder(itemView), ContextHolder {
    protected var message: ChatMessage? = null
    /**
     * avatar and box are nullable so layouts that lack those ids are accepted; msgTime is declared
     * non-null, so every row layout is expected to contain R.id.msg_time.
     */
    val avatar: ImageView? = ButterKnife.findById(itemView, R.id.avatar)
    val msgTime: TextView = ButterKnife.findById(itemView, R.id.msg_time)
    val box: View? = ButterKnife.findById(itemView, R.id.box)
    /**
     * A single listener is created on first use and reused on every later bind of this holder.
     */
    private val userClick by lazy { UserClick() }

    var info: ChatContract.UserProvider? = null

    override fun getContext(): Context {
        return itemView.context
    }

    open fun bind(holder: ChatItemHolder, position: Int, glide: ImageLoader, msg: ChatMessage) {
        this.message = msg
        if (avatar != null && msg.isSelf.not()) {
            avatar.setOnClickListener(userClick)
        }
        // In this code isRead only decides whether the time label shows; ChatPresenter sets it
        // from the gap between message timestamps.
        if (msg.isRead) {
            msgTime.visibility = View.VISIBLE
            msgTime.text = msg.timeText
        } else {
            msgTime.visibility = View.GONE
        }
    }

    open fun loadAvatar(glide: ImageLoader) {
        if (avatar != null) {
            // If getSelfUser() yields no user, the avatar view is left unchanged.
            info?.getSelfUser()?.let {
                glide.load(it.getHeadImageUrl())
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .circleCrop().dontAnimate()
                    .into(avatar)
            }
        }
    }

    /**
     * The userId argument is not read; the URL always comes from getPeerUser(). A null or empty
     * URL sets the default drawable directly instead of starting a Glide request.
     */
    open fun loadAvatarByUserId(userId: String, glide: ImageLoader) {
        if (avatar != null) {
            info?.getPeerUser()?.getHeadImageUrl().let { url ->
                if (url.isNullOrEmpty()) {
                    avatar.imageResource = R.drawable.ic_default_avatar
                } else {
                    glide.load(url)
                        .placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar)
                        .circleCrop().dontAnimate()
                        .into(avatar)
                }
            }
        }
    }

    /**
     * Opens the peer's profile screen and records a stat event tagged "chat".
     */
    private inner class UserClick : View.OnClickListener {
        override fun onClick(v: View?) {
            // Nothing happens if getPeerUser() has no user yet.
            info?.getPeerUser()?.let { user ->
                StatTracker.trackOpenUserInfo("chat", user.id)
                UserInfoActivity.start(getContext(), user)
            }
        }
    }
}
