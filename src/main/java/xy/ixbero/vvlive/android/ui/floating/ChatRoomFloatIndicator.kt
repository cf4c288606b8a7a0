/*
 * Shows a round avatar with a looping Lottie animation as the chat-room float button. With a room
 * set, it shows the host avatar and the float animation; with no room, it shows the logged-in
 * user's avatar and the mic animation. The view tree is built lazily, and building it sets active,
 * which every lifecycle method checks before touching avatar or anim. onShow loads the avatar and
 * restarts playback, while detachView and onHide stop it and detachView also clears the room. A
 * click opens the chat-room screen, or a room-creation dialog when ChatRoomManager reports none
 * available.
 */
package xy.ixbero.vvlive.android.ui.floating

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieComposition
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.relativeLayout
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.chating.ChatRoomManager
import xy.ixbero.vvlive.android.ui.chating.CreatingRoomDialog
import xy.ixbero.vvlive.android.user.UserManager
import ixbero.vvlive.android.view.CompositionAnimationView
import ixbero.vvlive.android.view.MaskImageView

/**
 * 房间悬浮窗
 */
class ChatRoomFloatIndicator(context: Context) : FloatIndicator(context) {

    /**
     * Read only by onShow to pick the avatar source and animation file; null selects the user
     * avatar and the mic animation.
     */
    private var room: Room? = null

    /**
     * Both lateinit views are assigned only inside the rootView builder, so they must not be used
     * until active is true.
     */
    private lateinit var avatar: ImageView
    private lateinit var anim: LottieAnimationView

    /**
     * Builds three centred views: a 72dp background, a 54dp circular masked avatar and a 36dp
     * animation. The whole layout is the click target. Setting active in also marks that the
     * lateinit views now exist.
     */
    private val rootView: View by lazy {
        AnkoContext.create(context, false).apply {
            relativeLayout {
                imageView(R.mipmap.bg_room_float).lparams {
                    width = dip(72)
                    height = dip(72)
                    centerInParent()
                }

                avatar = customView<MaskImageView> {
                    id = R.id.avatar
                    imageResource = R.drawable.ic_default_avatar
                    singleMaskColor = true
                    circleMask = true
                }.lparams {
                    width = dip(54)
                    height = dip(54)
                    centerInParent()
                }

                anim = customView<CompositionAnimationView> {
                    // micAnimPath is declared below, but it is already initialised here because
                    // the lazy block runs only after construction.
                    setAnimation(micAnimPath)
                    progress = 0f
                    loop(true)
                    onCallback = AnimationCallback()
                }.lparams {
                    width = dip(36)
                    height = dip(36)
                    centerInParent()
                }

                setOnClickListener(this@ChatRoomFloatIndicator)
            }
        }.view.also {
            active = true
        }
    }

    private val floatAnimPath = "room_float.json"
    private val micAnimPath = "room_my_mic.json"

    fun setRoom(room: Room?) {
        if (this.room != room) this.room = room
    }

    override fun getView(): View = rootView

    /**
     * True only while the view is detached, so FloatWinManager.show skips re-adding it. Reading
     * rootView here also forces the view to be built.
     */
    override fun shouldShow(): Boolean = rootView.parent == null

    override fun detachView() {
        if (active) {
            val rootView = getView()
            rootView.parent?.let {
                if (it is ViewGroup) it.removeView(rootView)
            }

            //停止动画
            if (anim.getProgress() != 0f) anim.setProgress(0F)
            // clearComposition drops the loaded animation, so the next onShow has to call
            // setAnimation again before anything plays.
            anim.cancelAnimation()
            (anim.drawable as? LottieDrawable)?.clearComposition()
        }
        // Runs even when inactive, so a later onShow without setRoom falls back to the user avatar
        // and the mic animation.
        setRoom(null)
    }

    override fun onShow() {
        if (active) {
            val room = room
            // Uses the room host if there is one, otherwise the logged-in user. Glide shows the
            // default avatar while loading and on error.
            val user: User? = room?.host ?: UserManager.instance.user
            if (user != null) {
                AppComponentHolder.appc.getGlideRequests()
                        .load(user.getHeadImageUrl())
                        .placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar)
                        .circleCrop()
                        .into(avatar)
            } else {
                avatar.imageResource = R.drawable.ic_default_avatar
            }

            if (room == null) {
                anim.setAnimation(micAnimPath)
            } else {
                anim.setAnimation(floatAnimPath)
            }

            // Queued on the main handler, so playback restarts from frame 0 after the messages
            // already posted to the main looper.
            AppComponentHolder.appc.getMainHandler().post {
                anim.let {
                    if (it.getProgress() != 0f) it.setProgress(0F)
                    it.cancelAnimation()
                    it.playAnimation()
                }
            }
        }
    }

    /**
     * Only resets the avatar and stops playback; the view stays attached and the room is kept.
     */
    override fun onHide() {
        if (active) {
            //重置头像并停止动画
            avatar.imageResource = R.drawable.ic_default_avatar
            if (anim.getProgress() != 0f) anim.setProgress(0F)
            anim.cancelAnimation()
        }
    }

    override fun onClick(v: View?) {
        if (!ChatRoomManager.isAvailable()) {
            CreatingRoomDialog.show(context as LifecycleActivity)
            return
        }
        ChatRoomManager.launchChatRoomActivity()
    }

    /**
     * Fires when a composition has loaded, so each newly set animation plays from the start
     * instead of staying at progress 0.
     */
    private inner class AnimationCallback : CompositionAnimationView.OnCompositionListener {
        override fun onComposition(composition: LottieComposition) {
            // 回到主线程重置动画
            AppComponentHolder.appc.getMainHandler().post {
                anim.let {
                    if (it.progress != 0f) it.setProgress(0f)
                    it.cancelAnimation()
                    it.playAnimation()
                }
            }
        }
    }
}
