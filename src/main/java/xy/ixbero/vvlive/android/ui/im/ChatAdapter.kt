/*
 * Shows chat messages in a RecyclerView, with each row built as a sender-side bubble holding a
 * content view for the message kind. getItemViewType packs the message kind and, for own messages,
 * an extra marker into one int. createHolder unpacks that int to choose the bubble layout, the
 * content layout, the bubble background and the holder class. Binding passes each message and the
 * shared image loader to its holder. The adapter is also a UserProvider and forwards peer and self
 * lookups to whatever provider setUserProvider last stored, so holders get the users through their
 * info field.
 */
package xy.ixbero.vvlive.android.ui.im

import com.base.ui.util.DensityUtil
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.lifecycle.host.ContextHolder
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.im.message.ActionTextHolder
import xy.ixbero.vvlive.android.ui.im.message.ImageMessageHolder
import xy.ixbero.vvlive.android.ui.im.message.TextCopyHolder
import xy.ixbero.vvlive.android.ui.im.message.TextMessageHolder
import xy.ixbero.vvlive.android.ui.im.message.VoiceMessageHolder

open class ChatAdapter(context: Context, list: List<ChatMessage>?) : BaseRecyclerAdapter<ChatMessage, RecyclerView.ViewHolder>(context, list), ChatContract.UserProvider {

    /**
     * One Glide request manager from the app component, passed into every holder's bind call.
     */
    private val imageLoader = AppComponentHolder.appc.getGlideRequests()
    private val contextHolder = ChatAdapterContext(this)
    /**
     * Null until setUserProvider is called; while null, getPeerUser and getSelfUser both return
     * null.
     */
    private var userProvider: ChatContract.UserProvider? = null

    fun setUserProvider(provider: ChatContract.UserProvider?) {
        userProvider = provider
    }

    override fun getPeerUser(): User? {
        return userProvider?.getPeerUser()
    }

    override fun getSelfUser(): User? {
        return userProvider?.getSelfUser()
    }

    /**
     * Own messages get their code through withExtendedFlag and others through getType.
     * createHolder tests the result with isExtended to choose "me" or "friend" layouts. A null
     * item falls back to 1, so it is drawn as a friend-side text row.
     */
    override fun getItemViewType(position: Int): Int {
        val msg = getItem(position)
        return if (msg != null) {
            val type = ChatItemHelper.typeCode(msg)
            if (msg.isSelf) {
                ChatItemHelper.withExtendedFlag(type)
            } else {
                ChatItemHelper.getType(type)
            }
        } else {
            1
        }
    }

    /**
     * Maps the unpacked kind code to a holder class. Codes 1, 2, 3 and 5 have their own holders;
     * any other code, for example 4, gets TextCopyHolder, which pairs with the unknown layout in
     * createHolder.
     */
    private fun newViewHolder(itemView: View, type: Int): ChatItemHolder {
        return when (type) {
            1 -> TextMessageHolder(itemView)
            2 -> ImageMessageHolder(itemView)
            5 -> ActionTextHolder(itemView)
            3 -> VoiceMessageHolder(itemView)
            else -> TextCopyHolder(itemView)
        }

    }

    /**
     * Example: an own voice message has low code 3 and is extended, so it gets item_chat_box_me,
     * inc_item_chat_voice_my and the bg_chat_me background. Subclasses may override this method or
     * its hooks inflateBubble, getPanelType and createCustomView.
     */
    open fun createHolder(parent: ViewGroup, viewType: Int): ChatItemHolder {
        // The low code picks the content; the full viewType is still needed for the side checks
        // below.
        val type = ChatItemHelper.getLowByte(viewType)
        val panel = inflateBubble(parent, viewType)
        val slot = getPanelType(panel, viewType)
        // The bubble layouts must contain a ViewGroup with id bucket, or the calls on it below
        // fail.
        val bucket = panel.findViewById<ViewGroup>(R.id.bucket)
        val needBg: Boolean
        val content = when (type) {
            1 -> {
                needBg = true
                inflater.inflate(R.layout.inc_item_chat_text, bucket, false)
            }
            2 -> {
                needBg = false
                inflater.inflate(R.layout.inc_item_chat_image, bucket, false)
            }
            5 -> {
                // Kind 5 lets createCustomView decide both the view and whether it takes a bubble
                // background.
                val created = createCustomView(bucket, viewType)
                needBg = created.hasBackground
                created.view
            }
            3 -> {
                needBg = true
                if (ChatItemHelper.isExtended(viewType)){
                    inflater.inflate(R.layout.inc_item_chat_voice_my, bucket, false)
                }else {
                    inflater.inflate(R.layout.inc_item_chat_voice_you, bucket, false)
                }
            }
            else -> {
                needBg = false
                inflater.inflate(R.layout.inc_item_chat_unknown, bucket, false)
            }
        }
        if (needBg) {
            // Every layout inflated with needBg true must contain a view with id box, or this cast
            // throws.
            val sender = content.findViewById<View>(R.id.box) as View
            //根据是否是自己显示对应的气泡背景
            if (!ChatItemHelper.isExtended(viewType)) {
                //别人
                sender.setBackgroundResource(R.mipmap.bg_chat_you)
            } else {
                //自己
                sender.setBackgroundResource(R.mipmap.bg_chat_me)
            }
        }
        // Inflating with bucket as the parent gives the content layout params from bucket, and
        // this cast requires them to be margin params.
        val params = content.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = DensityUtil.dp(4)
        //添加到气泡内
        bucket.addView(content, slot)
        val holder = newViewHolder(panel, type)
        // Gives the holder this adapter as its user provider.
        holder.info = this
        return holder
    }

    open fun inflateBubble(group: ViewGroup?, type: Int): ViewGroup {
        return if (ChatItemHelper.isExtended(type)) {
            inflater.inflate(R.layout.item_chat_box_me, group, false) as ViewGroup
        } else {
            inflater.inflate(R.layout.item_chat_box_friend, group, false) as ViewGroup
        }
    }

    /**
     * Returns 1 for both sides, so content always goes in as bucket's second child.
     */
    open fun getPanelType(panel: ViewGroup, itemType: Int): Int {
        val index = if (ChatItemHelper.isExtended(itemType)) {
            1
        } else {
            1
        }
        return index
    }

    data class CreatedView(val view: View, val hasBackground: Boolean)

    /**
     * Default action view that always asks for a bubble background; overriding it changes only the
     * kind-5 rows.
     */
    open fun createCustomView(bucket: ViewGroup?, type: Int): CreatedView {
        return CreatedView(inflater.inflate(R.layout.inc_item_chat_custom_action, bucket, false), true)
    }

    private class ChatAdapterContext(private val chatAdapter: ChatAdapter) : ContextHolder {
        override fun getContext(): Context {
            return chatAdapter.context
        }
    }

    /**
     * A null item skips bind, so the holder keeps whatever it showed before.
     */
    open fun bindViewHolder(holder: ChatItemHolder, position: Int) {
        val msg = getItem(position)
        if (msg != null) {
            holder.bind(holder, position, imageLoader, msg)
        }
    }

    override fun onCreateViewHolder(p: ViewGroup, itemType: Int): RecyclerView.ViewHolder {
        return createHolder(p, itemType)
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        // This cast holds because onCreateViewHolder only returns holders from createHolder.
        bindViewHolder(h as ChatItemHolder, position)
    }
}
