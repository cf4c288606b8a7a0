/*
 * Chooses which of two fragments fills the content container when the activity starts, based on an
 * intent extra, and swaps between them with replace transactions. Back handling returns from the
 * list to the overview, and reports false once the overview is already showing.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment

class MyTalentsActivity: SingleFragmentActivity(){
    /**
     * Both fragments are created once, on first use, so every replace puts the same instance back
     * rather than building a new one.
     */
    private val overviewFragment: MyTalentOverviewFragment by lazy { MyTalentOverviewFragment() }
    private val talentsList: MyTalentListFragment by lazy { MyTalentListFragment() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The list is shown only when the caller asks for it through the extra
        val show = intent?.run {
            // An extra of true gives show false, so the list is shown. An extra of false shows the
            // overview. A missing extra or a null intent also falls through to true and the
            // overview.
            if (hasExtra(EXTRA_SHOW_TALENT_APPLY)) !getBooleanExtra(EXTRA_SHOW_TALENT_APPLY, false) else true
        } ?: true
        if (show) {
            showOverviewFragment()
        } else
            showListFragment()
    }

    /**
     * Any fragment other than the overview leads back to the overview and returns true. When the
     * overview is current, it returns false without changing anything.
     */
    override fun handleFragmentBack(current: Fragment) =
            if (current != overviewFragment) {
                showOverviewFragment()
                true
            } else
                false

    fun showOverviewFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(contentId, overviewFragment)
                .commitAllowingStateLoss()
    }

    fun showListFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(contentId, talentsList)
                .commitAllowingStateLoss()
    }

    companion object {
        const val EXTRA_SHOW_TALENT_APPLY = "showTalentApply"
    }
}
