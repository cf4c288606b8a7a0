/*
 * Shows TalentDetailFragment full-screen and reapplies status bar padding on each resume.
 */
package xy.ixbero.vvlive.android.ui.talent

import android.os.Bundle
import xy.ixbero.android.base.app.InjectableActivity
import xy.ixbero.android.base.app.applyStatusBarPadding

class TalentActivity : InjectableActivity() {

    override fun initContent() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a duplicate.
        if (savedInstanceState != null) return
        val fragment = TalentDetailFragment()
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    override fun onResume() {
        super.onResume()
        applyStatusBarPadding()
    }

}
