/*
 * Hosts the guide screen: onCreate puts a GuideTalentFragment over the whole content area under a
 * transparent status bar. Reaching handleKeyDown, or a fragment calling openMainActivity, starts
 * MainActivity. On destroy, the fragment gets onHostDestroy only if it implements AttachListener.
 */
package xy.ixbero.vvlive.android.ui

import android.os.Bundle
import android.view.KeyEvent
import org.jetbrains.anko.intentFor
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.app.setStatusBarTransparent
import xy.ixbero.vvlive.android.MainActivity

class GuideActivity : LifecycleActivity() {

    override fun initContent() {}

    /**
     * Each key that reaches this handler starts MainActivity and finishes this screen before the
     * base class handles the key.
     */
    override fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        openMainActivity()
        finish()
        return super.handleKeyDown(keyCode, event)
    }

    lateinit var fragment: LazyFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarTransparent()


        fragment = GuideTalentFragment()

        // commitAllowingStateLoss does not throw if the state was already saved, but this fragment
        // change may then be missing when the activity is restored.
        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss()
    }

    fun openMainActivity() {
        startActivity(intentFor<MainActivity>())
    }

    override fun onDestroy() {
        super.onDestroy()
        if (fragment is AttachListener)
            (fragment as AttachListener).onHostDestroy(this)
    }
}
