/*
 * Hosts a single SettingsFragment in the window's content area. The fragment is created lazily and
 * placed there in onCreate.
 */
package xy.ixbero.vvlive.android.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.app.applyStatusBarPadding

class SettingActivity : LifecycleActivity() {

    private val setting by lazy { SettingsFragment() }

    override fun initContent() {}

    fun getContainerId(): Int {
        return android.R.id.content
    }

    fun handleFragmentKey(current: Fragment): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "设置"
        applyStatusBarPadding()
        // commitAllowingStateLoss avoids an exception if state was already saved, at the cost that
        // this replace may be lost on restore.
        supportFragmentManager.beginTransaction()
            .replace(getContainerId(), setting)
            .commitAllowingStateLoss()
    }

    /**
     * handleFragmentKey returns false for every fragment, so this returns false and onNavigateBack
     * falls through to the base back handling.
     */
    override fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val current = supportFragmentManager.findFragmentById(android.R.id.content)
        return current != null && handleFragmentKey(current)
    }

    override fun onNavigateBack() {
        if (handleKeyDown(KeyEvent.KEYCODE_BACK, null).not()) {
            super.onNavigateBack()
        }
    }

}
