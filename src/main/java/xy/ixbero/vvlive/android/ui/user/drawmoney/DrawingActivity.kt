/*
 * Shows one withdraw screen at a time: the fragment for the accountType taken from the launch
 * intent, or the Alipay setup fragment opened from it. Each is built lazily once and then reused.
 */
package xy.ixbero.vvlive.android.ui.user.drawmoney

import android.os.Bundle
import android.support.v4.app.Fragment
import xy.ixbero.vvlive.android.ui.user.SingleFragmentActivity

class DrawingActivity : SingleFragmentActivity() {
    /**
     * The lazy choice reads accountType, so onCreate must set it from the intent first. Type 3
     * gets the charm fragment; any other value gets the balance fragment.
     */
    private val drawingFragment: AbsDrawingFragment by lazy {
        if (accountType == 3) {
            CharmDrawingFragment()
        } else {
            DrawingBalanceFragment()
        }
    }
    private val alipayFragment by lazy {
        DrawingAlipayFragment()
    }

    private var accountType = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.let {
            accountType = it.getIntExtra("accountType", 1)
        }
        showDrawingFragment()
    }

    fun showDrawingFragment() {
        drawingFragment.accountType = accountType
        supportFragmentManager.beginTransaction()
                .replace(contentId, drawingFragment)
                .commitAllowingStateLoss()
    }

    fun showAlipayFragment() {
        supportFragmentManager.beginTransaction()
                .replace(contentId, alipayFragment)
                .commitAllowingStateLoss()
    }

    override fun handleFragmentBack(current: Fragment): Boolean {
        // Back from any other fragment returns to the same withdraw instance and consumes the
        // event. Returning false leaves back handling to the caller.
        if (current != drawingFragment) {
            showDrawingFragment()
            return true
        }
        return false
    }
}
