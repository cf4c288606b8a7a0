/*
 * Renders the profile header for one user as an Epoxy model: a swipeable pager with the avatar
 * page and, if the album has a type-2 entry, a preview page, plus nickname, badges, distance,
 * last-active time, fan count and voice and follow buttons. bind builds the pager adapter once and
 * reuses it on later binds, and it stores the holder in lastHolder. Every click on the header
 * views goes to the single onClick, which uses the view id to decide what to do. Follow changes
 * post a UserStatus on RxBus, change the user's follow and fans fields in place and redraw the
 * button through lastHolder, so bind must run before any click.
 */
package xy.ixbero.vvlive.android.ui.user.info

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import butterknife.ButterKnife

import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.airbnb.lottie.LottieAnimationView

import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model.UserStatus
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.im.PreviewActivity
import xy.ixbero.vvlive.android.ui.im.TimeFormatter
import xy.ixbero.vvlive.android.media.pick.VideoPicker
import xy.ixbero.vvlive.android.view.pager.HolderPagerAdapter
import xy.ixbero.vvlive.android.view.pager.PageHolder
import ixbero.vvlive.android.view.CirclePageIndicator
import ixbero.vvlive.android.view.UserBadgesView

/**
 * 用户图标、信息
 */
class EpHeaderModel(
        private val context: Context,
        val user: User,
        // 动态回调监听
        private var listener: UserInfoContract.UserInfoPresenter?
) : EpoxyModelWithHolder<EpHeaderModel.HeaderHolder>(), View.OnClickListener {

    // 图片加载器
    private val imageLoader: ImageLoader = AppComponentHolder.appc.getGlideRequests()
    // 语音播放器
    private val voiceEffect by lazy {
        // Created on the first voice tap only, so headers that are never played do not build a
        // player.
        AudioEffectPlayer()
    }
    // 当前用户
    private var currentUser: User? = UserManager.instance.user

    /**
     * Epoxy inflates this layout and hands its root to HeaderHolder.bindView.
     */
    override fun getDefaultLayout(): Int = R.layout.inc_item_user_header

    /**
     *  头像
     */
    private var avatarItem: AvatarPagerItem? = null

    /**
     * The first page of the header pager; bind adds it every time the adapter is built.
     */
    private inner class AvatarPagerItem : PageHolder() {
        lateinit var show: ImageView

        /**
         *  头像图片Url
         */
        private var lastAvatarUrl: String = ""

        override fun createView(parent: ViewGroup): View {
            val view = LayoutInflater.from(context)
                    .inflate(R.layout.inc_item_user_avatar, parent, false)

            show = view.findViewById(R.id.avatar) as ImageView
            // 调节比例
            val r = show.layoutParams
            if (r != null) {
                r.width = UiConfig.deviceWidth
                // The height is the screen width times 0.833, rounded; for example a width of 1080
                // gives a height of 900, the same ratio the pager itself uses.
                r.height = Math.round(r.width * 0.833f)
                show.layoutParams = r
                show.requestLayout()
            }
            // Avatar taps reach onClick under the avatar id and open the full-size online preview.
            show.setOnClickListener(this@EpHeaderModel)
            return view
        }

        /**
         * Loads only when the URL is non-null and non-empty; in any other case the ImageView keeps
         * whatever it last showed.
         */
        override fun bind() {
            user.getHeadImageUrl()?.let {
                if (it.isNotEmpty()) {
                    val loader = AppComponentHolder.appc.getGlideRequests()
                    lastAvatarUrl = it
                    loader.asDrawable().load(it).placeholder(R.drawable.ic_default_pic).into(show)
                }
            }
        }
    }

    /**
     * 预览
     */
    private inner class PreviewPagerItem : PageHolder() {
        lateinit var preview: ImageView

        override fun createView(parent: ViewGroup): View {
            val view = LayoutInflater.from(context)
                    .inflate(R.layout.inc_item_talent_video, parent, false)

            preview = view.findViewById(R.id.preview) as ImageView
            // This sizes the inflated root rather than the ImageView, but it uses the same
            // width-to-height ratio as the avatar page.
            val r = view.layoutParams
            if (r != null) {
                r.width = UiConfig.deviceWidth
                r.height = Math.round(r.width * 0.833f)
                view.layoutParams = r
                view.requestLayout()
            }
            preview.setOnClickListener(this@EpHeaderModel)
            return view
        }

        override fun bind() {
            // It uses the same first-type-2 rule as the adapter setup and the preview click, so
            // the image shown is the one that gets launched.
            user.album?.firstOrNull {
                it.type == 2
            }?.let {
                AppComponentHolder.appc.getGlideRequests().load(it.preview).fitCenter().into(preview)
            }
        }
    }

    private var pagerAdapter: HolderPagerAdapter? = null

    private var addIcon: Drawable? = null
    /**
     * 保存上一次绑定的 holder
     */
    private lateinit var lastHolder: HeaderHolder

    override fun bind(holder: HeaderHolder) {
        super.bind(holder)
        // Kept so that onClick and the unfollow dialog can redraw the follow button after the
        // model has been bound.
        this.lastHolder = holder
        if (addIcon == null) {
            ContextCompat.getDrawable(holder.follow.context, R.mipmap.ic_add)?.run {
                // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set
                // to the intrinsic size once before the icon is cached.
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                addIcon = this
            }
        }
        // The adapter is built only on the first bind; later binds reuse the same pages, so the
        // page list reflects the album as it was at that first bind.
        if (pagerAdapter == null) {
            pagerAdapter = HolderPagerAdapter(context, ArrayList<PageHolder>(2).apply {
                avatarItem = AvatarPagerItem().apply {
                    // 用户头像
                    add(this)
                }
                user.album?.run {
                    // 预览
                    if (any { it.type == 2 }) {
                        // 预览图片加载
                        add(PreviewPagerItem())
                    }
                }
            })
        }
        holder.pager.adapter = pagerAdapter
        // With only the avatar page the count is 1, so the dot indicator is hidden.
        holder.indicator.visibility = if (pagerAdapter!!.count > 1) {
            View.VISIBLE
        } else {
            View.GONE
        }
        holder.indicator.setViewPager(holder.pager)

        holder.run {
            /**
             * 用户昵称
             */
            name.text = user.nickname
            /**
             * 语音图标
             */
            voicePlay.visibility = (user.voice?.url.isNullOrEmpty()).let {
                // INVISIBLE rather than GONE keeps the button's space in the row when the user has
                // no voice URL.
                if (it) View.INVISIBLE else View.VISIBLE
            }
            /**
             * 图标
             */
            userBadgesView.bindUser(user)
            /**
             * 距离
             */
            location.text = user.getDistanceText()
            // The elapsed-time text comes from lastActiveTime; the fan count beside it is
            // refreshed again by updateFollowButton.
            online.text = TimeFormatter.formatElapsed(user.lastActiveTime)
            followers.text = "粉丝 ${user.fans}"

            name.setOnClickListener(this@EpHeaderModel)
            voicePlay.setOnClickListener(this@EpHeaderModel)
            follow.setOnClickListener(this@EpHeaderModel)
            // The button is hidden on the viewer's own profile; currentUser is read from
            // UserManager once, when the model is created.
            if (user.id != currentUser?.id) {
                updateFollowButton(holder)
            } else {
                follow.visibility = View.GONE
            }
        }
    }

    /**
     * 更新状态
     */
    private fun updateFollowButton(holder: HeaderHolder) {
        holder.run {
            follow.run {
                // The button text and the add icon follow isFollowed, and both branches rewrite
                // the fan count because the click handlers change fans just before calling this.
                if (user.isFollowed) {
                    text = "已关注"
                    setCompoundDrawables(null, null, null, null)
                    followers.text = "粉丝 ${user.fans}"
                } else {
                    text = "关注"
                    setCompoundDrawables(addIcon, null, null, null)
                    followers.text = "粉丝 ${user.fans}"
                }
            }
        }
    }

    /**
     * Handles clicks from the avatar, preview, name, voice and follow views, telling them apart by
     * view id.
     */
    override fun onClick(v: View) {
        v.context.let { ctx ->
            when (v.id) {
                R.id.avatar -> {
                    user.getHeadImageUrl()?.let {
                        if (it.isNotEmpty()) {
                            PreviewActivity.startOnlinePreview(v.context, it, false)
                        }
                    }
                }
                R.id.follow -> {
                    // Unfollowing must be confirmed, so it returns early and the dialog makes the
                    // change.
                    if (user.isFollowed) {
                        showUnfollowDialog(ctx, user.nickname)
                        return
                    }
                    // The event is posted before the fields change, so it carries the flipped
                    // value of the old flag; then fans goes up by one, for example from 10 to 11.
                    RxBus.instance.post(UserStatus(user, !user.isFollowed))
                    user.follow = 1
                    user.fans = user.fans + 1
                    updateFollowButton(lastHolder)
                }
                R.id.name -> {
                    // A name tap only asks the presenter to show loading; when no listener is set,
                    // nothing happens.
                    listener?.setLoading(true)
                }
                R.id.preview -> {
                    user.album?.firstOrNull {
                        it.type == 2
                    }?.let {
                        // The first type-2 album entry gives the preview, url and id for the video
                        // preview screen.
                        VideoPicker.instance.launchPreview(ctx, it.preview, it.url, it.id)
                    }
                }
                R.id.voice_play -> {
                    user.voice?.let {
                        // The player is bound to the voice button's Lottie view and plays the
                        // user's voice URL.
                        voiceEffect.load(it.url, lastHolder.voicePlay).play()
                    }
                }
            }
        }
    }

    /**
     * 取消关注
     */
    private fun showUnfollowDialog(context: Context, name: String) {
        // Only the positive button changes state; cancelling leaves the follow flag and the fan
        // count as they were.
        CustomDialog.Builder(context)
                .setTitle(R.string.dialog_title_tip)
                .setMessage("您确定要取消对 $name 的关注？")
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .setPositiveButton("取消关注", DialogInterface.OnClickListener { di, i ->
                    RxBus.instance.post(UserStatus(user, !user.isFollowed))
                    user.follow = 0
                    // This mirrors the follow path: the event is posted first, then follow is set
                    // to 0 and fans drops by one, for example from 11 to 10.
                    user.fans = user.fans - 1
                    updateFollowButton(lastHolder)
                })
                .show()
    }

    /**
     * Epoxy calls this for each new view and then fills the fields through bindView.
     */
    override fun createNewHolder(): HeaderHolder = HeaderHolder()

    /**
     * Holds the header's views, looked up once per inflated view so that binds do not search for
     * them again.
     */
    class HeaderHolder : EpoxyHolder() {
        lateinit var pager: ViewPager
        lateinit var indicator: CirclePageIndicator
        lateinit var voicePlay: LottieAnimationView
        lateinit var name: TextView
        lateinit var userBadgesView: UserBadgesView
        lateinit var location: TextView
        lateinit var online: TextView
        lateinit var followers: TextView
        lateinit var follow: Button

        override fun bindView(itemView: View) {
            pager = itemView.findViewById(R.id.pager) as ViewPager
            indicator = itemView.findViewById(R.id.indicator) as CirclePageIndicator
            voicePlay = ButterKnife.findById<View>(itemView, R.id.voice_play) as LottieAnimationView
            name = ButterKnife.findById<View>(itemView, R.id.name) as TextView
            userBadgesView = itemView.findViewById(R.id.user_badges) as UserBadgesView
            location = ButterKnife.findById<View>(itemView, R.id.location) as TextView
            online = ButterKnife.findById<View>(itemView, R.id.online) as TextView
            followers = ButterKnife.findById<View>(itemView, R.id.follower) as TextView
            follow = ButterKnife.findById<View>(itemView, R.id.follow) as Button
            // 调节比例
            pager.minimumHeight = 0
            // The pager gets the same width × 0.833 height as the pages it hosts, so pages are not
            // cropped or stretched.
            val r = pager.layoutParams
            if (r != null) {
                r.width = UiConfig.deviceWidth
                r.height = Math.round(r.width * 0.833f)
                pager.layoutParams = r
                pager.requestLayout()
            }
        }
    }

    /**
     * Besides Epoxy's base comparison, the user must be the same instance, so a model built with a
     * new User object counts as changed and is rebound, even when its content is the same.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) && user === (other as EpHeaderModel).user
    }
}
