/*
 * Hosts a chat room's admin screens, switching between a single reused admin list fragment and a
 * fresh add-admin fragment. The chat room component is read from ObjectCache under "diComp" in
 * checkLaunchAllowed and handed out through get and requireComponent. Back from any other fragment
 * returns to the list instead of leaving.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.os.Bundle
import android.support.v4.app.Fragment
import xy.ixbero.android.base.app.setStatusBarTransparent
import xy.ixbero.android.glide.target.WindowDrawableTarget
import xy.ixbero.android.supplier.Supplier
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.user.SingleFragmentActivity

class AdminActivity : SingleFragmentActivity(), Supplier<Any> {

    private lateinit var component: ChatRoomComponent
    private lateinit var windowTarget: WindowDrawableTarget

    private val adminListFragment = AdminListFragment()

    override fun get(): Any {
        return requireComponent()
    }

    override fun shouldInitFragment(): Boolean {
        return false
    }

    override fun handleFragmentBack(current: Fragment): Boolean {
        if (current != adminListFragment) {
            showAdminList()
            return true
        }

        return false
    }

    override fun checkLaunchAllowed(): Boolean {
        // Launch is refused when nothing is cached or the cached object is not a
        // ChatRoomComponent.
        val component = ObjectCache.getInstance().get("diComp") as? ChatRoomComponent ?: return false
        this.component = component
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the chat room image, sized to the device, into a target built on the window, with
        // a dark placeholder until it arrives.
        windowTarget = WindowDrawableTarget(window, UiConfig.deviceWidth, UiConfig.deviceHeight)
        AppComponentHolder.appc
            .getGlideRequests()
            .load(R.drawable.img_chat_room)
            .placeholder(R.drawable.bg_default_dark)
            .override(windowTarget.width, windowTarget.height)
            .into(windowTarget)

        setStatusBarTransparent()

        showAdminList()
    }

    fun requireComponent(): ChatRoomComponent {
        // Reading the lateinit throws if checkLaunchAllowed has not stored a component.
        return component
    }

    fun showAdminList() {
        supportFragmentManager.beginTransaction()
            .replace(contentId, adminListFragment)
            .commitAllowingStateLoss()
    }

    fun showAddAdmin() {
        supportFragmentManager.beginTransaction()
            .replace(contentId, AdminAddFragment())
            .commitAllowingStateLoss()
    }

}
