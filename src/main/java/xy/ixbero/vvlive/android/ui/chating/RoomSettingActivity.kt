/*
 * Shows one of two chat room editing fragments, announcement or room info, over a full-screen
 * background image with a transparent status bar. The "showPage" intent extra picks the page. Each
 * fragment is created lazily and then reused when it is shown.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.os.Bundle
import android.support.v4.app.Fragment
import xy.ixbero.android.base.app.setStatusBarTransparent
import xy.ixbero.android.glide.target.WindowDrawableTarget
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.user.SingleFragmentActivity

class RoomSettingActivity : SingleFragmentActivity() {
    /**
     * Lazy, so a fragment is created only when first shown and that instance is reused later.
     */
    private val annoucementModify by lazy { ModifyRoomAnnouncementFragment() }
    private val infoModify by lazy { ModifyRoomInfoFragment() }
    private lateinit var windowTarget: WindowDrawableTarget

    /**
     * Returning false stops the base class from adding a fragment itself, so onCreate picks the
     * page.
     */
    override fun shouldInitFragment(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sized to the device screen so the loaded image fills the window.
        windowTarget = WindowDrawableTarget(window, UiConfig.deviceWidth, UiConfig.deviceHeight)
        AppComponentHolder.appc.getGlideRequests()
                .load(R.drawable.img_chat_room)
                .placeholder(R.drawable.bg_default_dark)
                .override(windowTarget.width, windowTarget.height)
                .into(windowTarget)

        //状态栏透明
        setStatusBarTransparent()

        //设置标题
        title = null
        

        //当前显示第几个页面,默认为1
        val showPage = intent?.getIntExtra("showPage", 1)
        // 2 shows the info page. 1, any other number, or a null intent shows the announcement
        // page. A missing extra defaults to 1.
        when (showPage) {
            1 -> {
                showAnnouncementPage()
            }
            2 -> {
                showInfoPage()
            }
            else -> {
                showAnnouncementPage()
            }
        }
    }

    fun showAnnouncementPage() {
        val fragment = annoucementModify
        // replace keeps a single page in the container. commitAllowingStateLoss does not throw
        // after the state is saved, but the change can then be lost.
        supportFragmentManager.beginTransaction()
                .replace(contentId, fragment)
                .commitAllowingStateLoss()
    }

    fun showInfoPage() {
        val fragment = infoModify
        supportFragmentManager.beginTransaction()
                .replace(contentId, fragment)
                .commitAllowingStateLoss()
    }

    /**
     * Returns false for every fragment.
     */
    override fun handleFragmentBack(current: Fragment): Boolean {
        return false
    }

    companion object
}
