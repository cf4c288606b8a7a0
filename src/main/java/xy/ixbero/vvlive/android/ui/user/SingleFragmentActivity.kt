/*
 * Base for an activity that hosts a single fragment in the content area and lets that fragment
 * handle back navigation. After fragments resume, status bar padding is applied whenever
 * shouldInitFragment allows it, which it does by default. A back request goes first to the
 * fragment found in the content container. The activity's own back handling runs only if that
 * fragment is absent or returns false.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.app.applyStatusBarPadding

abstract class SingleFragmentActivity : LifecycleActivity() {
	protected override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	protected override fun initContent() {

	}

	override fun onResumeFragments() {
		super.onResumeFragments()
		if (shouldInitFragment()) {
			applyStatusBarPadding()
		}
	}

	open fun shouldInitFragment(): Boolean {
		return true
	}

	/**
	 * The key code is not checked; the result depends only on whether a content fragment exists
	 * and consumes the event.
	 */
	protected override fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		val fm = supportFragmentManager
		val fragment = fm.findFragmentById(android.R.id.content)
		return fragment != null && handleFragmentBack(fragment)
	}

	/**
	 * Returns true when the fragment has consumed the back press.
	 */
	abstract fun handleFragmentBack(fragment: Fragment): Boolean

	override fun onNavigateBack() {
		if (!handleKeyDown(KeyEvent.KEYCODE_BACK, null)) {
			super.onNavigateBack()
		}
	}

	open val contentId: Int
		get() = android.R.id.content
}
