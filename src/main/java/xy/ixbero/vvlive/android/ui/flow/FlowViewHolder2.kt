/*
 * Binds one post into a feed row: the header with avatar, name, badges and follow button, the
 * text, like and comment counts, an optional voice clip panel sized by its duration, and tag
 * chips. Clicks on the avatar, name, follow button, like and comment panels and play button are
 * all forwarded to one optional clickListener, which decides what happens. Voice playback starts
 * only when playVoice is called, and its disposable is released when playback finishes or the
 * voice panel is detached from the window. Tag views are returned to a small pool before each
 * rebind and reused from it.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.support.v4.util.Pools
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.flexbox.FlexboxLayout
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.appcompat.v7.appCompatCheckedTextView
import org.jetbrains.anko.dip
import org.jetbrains.anko.forEachChild
import xy.ixbero.android.base.adapter.BaseViewHolder
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.rx.disposeIfNotDisposed
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.ImageInfo
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer as VoiceEffect
import xy.ixbero.vvlive.android.ui.im.PreviewActivity
import xy.ixbero.vvlive.android.ui.user.InAppStyleApplier
import xy.ixbero.vvlive.android.util.LazyDelegates
import ixbero.vvlive.android.view.AvatarView
import ixbero.vvlive.android.view.UserBadgesView
import kotlin.math.roundToInt

open class FlowViewHolder2(itemView: View) : BaseViewHolder<FlowingContract.FlowItem>(itemView), View.OnAttachStateChangeListener, View.OnClickListener, VoiceEffect.PlaybackListener {

    var glide: ImageLoader by LazyDelegates.LazyProperty(lazy { AppComponentHolder.appc.getGlideRequests() })
    val voiceEffect by lazy { VoiceEffect() }
    /**
     * Set by playVoice and cleared by onFinished.
     */
    private var voiceDisposable: Disposable? = null
    /**
     * When true, bound text is capped at five lines; when false, it is unlimited.
     */
    var collapsed = true
    /**
     * False hides the follow button whatever the user's follow state.
     */
    var followEnabled = true
    var inAppStyle = false
    var clickListener: FlowItemClickListener? = null
    protected var exposureTracker = AnimatedDrawableAttachListener()
    private val tagPool = TagViewPool()

    private val headerPanel: View = itemView.findViewById(R.id.header_panel)
    val avatar: AvatarView = headerPanel.findViewById(R.id.avatar)
    val nameView: TextView = headerPanel.findViewById(R.id.name)
    private val badges: UserBadgesView = headerPanel.findViewById(R.id.user_badges)
    val followButton: Button = headerPanel.findViewById(R.id.follow)
    private val dateView: TextView = headerPanel.findViewById(R.id.date)
    private val textView: TextView = itemView.findViewById(R.id.text)

    val likePanel: View = itemView.findViewById(R.id.like_panel)
    val commentPanel: View = itemView.findViewById(R.id.comment_panel)
    private val likeButton: CheckedTextView = likePanel.findViewById(R.id.like)
    private val commentButton: CheckedTextView = commentPanel.findViewById(R.id.comment)

    private val voicePanel: View = itemView.findViewById(R.id.voice_panel)
    val playButton: View = voicePanel.findViewById(R.id.play)
    private val voiceAnimation: LottieAnimationView = voicePanel.findViewById(R.id.voice_play)
    private val voiceTime: TextView = voicePanel.findViewById(R.id.time)
    /**
     * The voice panel's width is kept between 72dp and 48% of the device width; for example, a
     * 1080px-wide device gives 518.4, rounded to 518px.
     */
    private val voiceMinWidth = voicePanel.context.dip(72)
    private val voiceMaxWidth = (UiConfig.deviceWidth * 0.48f).roundToInt()

    private val tagsLayout: FlexboxLayout = itemView.findViewById(R.id.tags)

    init {
        // Detaching the voice panel calls onViewDetachedFromWindow, which stops any running
        // playback.
        voicePanel.addOnAttachStateChangeListener(this)
    }

    override fun bind(item: FlowingContract.FlowItem, position: Int) {
        // An item without a post binds nothing, so the row keeps whatever it showed before.
        item.flow?.let {
            bindFlow(it)
        }
    }

    open fun bindFlow(flow: Post) {
        // Click listeners are set again on every bind.
        bindPanelClicks()
        flow.publisher?.let {
            bindUser(it)
        }

        textView.text = flow.text
        if (collapsed) {
            setMaxLinesIfChanged(textView, 5)
        } else {
            setMaxLinesIfChanged(textView, Int.MAX_VALUE)
        }
        // Null or empty text hides the view, so it takes no space.
        if (flow.text.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
        }
        dateView.text = flow.pubTime

        bindLikeState(flow)

        // The cover is treated as the voice clip: its length drives the button sizing, and the
        // label shows seconds followed by a double quote, for example 12".
        flow.cover?.let { voice ->
            val duration = voice.length
            VoiceEffect.applySizeConstraint(voiceMaxWidth, voiceMinWidth, duration, playButton)
            voiceTime.text = "${voice.lengthInSeconds}\""
            voicePanel.visibility = View.VISIBLE
        } ?: kotlin.run {
            voicePanel.visibility = View.GONE
        }
        // The play listener is set even when the voice panel is hidden.
        playButton.setOnClickListener(this)

        if (flow.hasTags()) {
            tagsLayout.visibility = View.VISIBLE
            // Existing chips go back to the pool before the layout is cleared. SimplePool keeps at
            // most four, and releasing more is ignored, so extra views are dropped.
            tagsLayout.forEachChild {
                if (it is CheckedTextView) {
                    tagPool.release(it)
                }
            }
            tagsLayout.removeAllViews()
            // If hasTags is true but tags is null, the layout is shown with no chips.
            flow.tags?.forEach {
                val tag = tagPool.acquireTag()
                tag.text = it
                tagsLayout.addView(tag)
            }
        } else {
            tagsLayout.visibility = View.GONE
        }
    }

    open fun bindUser(user: User) {
        avatar.loadAvatar(user.getHeadImageUrl())
        avatar.bindUser(user)
        avatar.setOnClickListener(this)
        followButton.setOnClickListener(this)
        nameView.setOnClickListener(this)
        nameView.text = user.nickname
        badges.bindUser(user)

        // A follow value of -1 hides the button, and so does a user who is already followed.
        if (followEnabled && user.follow != -1) {
            if (user.isFollowed) {
                followButton.visibility = View.GONE
            } else {
                followButton.visibility = View.VISIBLE
            }

            // The in-app style is applied only on the path where the button can be shown.
            if (inAppStyle) {
                InAppStyleApplier.applyStyle(followButton, R.style.MjButton_InApp_Cycle_Red)
            }
        } else {
            followButton.visibility = View.GONE
        }
    }

    open fun bindLikeState(flow: Post) {
        likeButton.isChecked = flow.isLiked

        setCountText(likeButton, flow.likeCount)
        setCountText(commentButton, flow.commentCount)
    }

    fun setCountText(textView: TextView, count: Int) {
        // A zero or negative count shows two spaces instead of a number.
        if (count > 0) {
            textView.text = count.toString()
        } else {
            textView.text = "  "
        }
    }

    fun bindPanelClicks() {
        likePanel.setOnClickListener(this)
        commentPanel.setOnClickListener(this)
    }

    fun openPreview(show: ImageInfo) {
        // The preview opens only for a non-null, non-empty URL; otherwise nothing happens.
        val previewUrl = show.url.takeIf { !it.isNullOrEmpty() }
        if (previewUrl != null) {
            PreviewActivity.startOnlinePreview(itemView.context, previewUrl, false)
        }
    }

    fun playVoice(voice: ImageInfo, effect: VoiceEffect) {
        // Loads the clip into the Lottie view, registers this holder for its callbacks, and keeps
        // the disposable that play returns.
        voiceDisposable = effect.load(voice.url, voiceAnimation).apply {
            listener = this@FlowViewHolder2
        }.play()
    }

    override fun onPlayed() {}
    /**
     * Runs both when playback ends and on detach, and the null check makes repeated calls
     * harmless.
     */
    override fun onFinished() {
        voiceDisposable.disposeIfNotDisposed()
        voiceDisposable = null
    }

    override fun onViewDetachedFromWindow(view: View) {
        onFinished()
    }

    override fun onViewAttachedToWindow(view: View?) {}

    open fun onShown() {
    }

    override fun onClick(view: View) {
        // With no listener set, clicks are ignored.
        clickListener?.onClick(view)
    }

    fun setMaxLinesIfChanged(textView: TextView, maxLines: Int) {
        // The line limit is written only when it differs from the current value.
        if (textView.maxLines != maxLines) {
            textView.maxLines = maxLines
        }
    }

    // Recycles tag views between binds, inflating a new one when the pool is empty
    private inner class TagViewPool : Pools.SimplePool<CheckedTextView>(4) {
        fun acquireTag(): CheckedTextView {
            // When the pool is empty, a new tag-styled CheckedTextView is built against
            // tagsLayout's context without being attached to it; bindFlow adds it afterwards.
            return super.acquire() ?: AnkoContext.create(tagsLayout.context, tagsLayout, false).apply {
                appCompatCheckedTextView(R.style.Text_Filter_Tag) {
                }
            }.view as CheckedTextView
        }

        /**
         * The override never returns null, and it does not recurse because acquireTag calls
         * super.acquire.
         */
        override fun acquire(): CheckedTextView? {
            return acquireTag()
        }
    }
}
