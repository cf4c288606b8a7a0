/*
 * Hosts a LiveFragment full screen on black with the screen kept on. onCreate creates a
 * LiveRoomPresenter for the fragment before adding it under the tag "live". Key presses switch
 * audio to the earpiece and send the task to the background instead of closing it.
 */
package xy.ixbero.vvlive.android.ui.live

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LifecycleActivity

class LiveActivity : LifecycleActivity() {

	private val liveFragment = LiveFragment()

	override fun initContent() {
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		window.setBackgroundDrawable(null)
		findViewById<View>(android.R.id.content).background = ColorDrawable(0xFF000000.toInt())
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		LiveRoomPresenter(liveFragment)
		supportFragmentManager.beginTransaction().replace(android.R.id.content, liveFragment, "live").commitAllowingStateLoss()
	}

	override fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		liveFragment.enableEarpiece()
		moveTaskToBack(true)
		return true
	}

	override fun onDestroy() {
		super.onDestroy()
		if (liveFragment is AttachListener) {
			liveFragment.onHostDestroy(this)
		}
	}

	override fun onCloseRequested(reason: Int, status: Int) {
		// Only status values above 5 finish the activity; the reason is not checked.
		if (status > 5) finish()
	}
}
