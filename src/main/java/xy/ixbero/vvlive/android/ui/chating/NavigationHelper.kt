package xy.ixbero.vvlive.android.ui.chating

import android.content.Intent
import xy.ixbero.android.base.app.LifecycleActivity

/**
 * Opens the screens of the chat rooms from other screens.
 */
object NavigationHelper {

    /**
     * Opens the create-room screen.
     */
    fun open(activity: LifecycleActivity) {
        activity.startActivity(Intent(activity, CreateRoomActivity::class.java))
    }
}
