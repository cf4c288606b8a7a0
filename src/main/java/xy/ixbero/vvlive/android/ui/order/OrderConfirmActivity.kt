/*
 * Hosts the two steps of placing an order, an order step and a pay step, by swapping one fragment
 * at a time into the content view. The onlyToPay extra starts directly on the pay step and stops
 * back presses from returning to the order step. Back handling lives in handleKeyDown, which
 * onNavigateBack reuses before falling back to the base behaviour.
 */
package xy.ixbero.vvlive.android.ui.order

import android.os.Bundle
import android.view.KeyEvent
import xy.ixbero.android.base.app.InjectableActivity
import xy.ixbero.android.util.Logger

class OrderConfirmActivity : InjectableActivity() {

    /**
     * Created on first use and then reused, so switching steps puts back the same fragment
     * instance.
     */
    private val orderFragment: OrderFragment by lazy { OrderFragment() }
    private val payFragment: PayFragment by lazy { PayFragment() }

    /**
     * Read from the launching intent in onCreate; when true, handleKeyDown never swaps back to the
     * order step.
     */
    private var onlyToPay = false

    override fun initContent() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent?.run {
            onlyToPay = getBooleanExtra("onlyToPay", false)
        }

        if (savedInstanceState != null) {
            // The fragment manager restores the step that was shown.
        } else if (!onlyToPay) {
            showOrderFragment()
        } else {
            Logger.getDefault().debug("Only to Pay!!")
            showPayFragment()
        }
    }

    fun showOrderFragment() {
        // replace keeps a single step fragment in the content view, and commitAllowingStateLoss
        // lets the swap go through even after state has been saved.
        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, orderFragment)
                .commitAllowingStateLoss()
    }

    fun showPayFragment() {
        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, payFragment)
                .commitAllowingStateLoss()
    }

    // Going back from the pay step returns to the order step, unless only paying
    override fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (onlyToPay) {
            // False leaves the key to the caller's default handling.
            return false
        }
        val f = supportFragmentManager.findFragmentById(android.R.id.content)
        when (f) {
            is PayFragment -> {
                // The pay fragment may show a dialog about continuing payment; only when it does
                // not does the screen step back to the order fragment, and either way the key
                // counts as handled.
                if (!f.showContinuePayDialog()) {
                    showOrderFragment()
                }
                return true
            }
        }
        return false
    }

    override fun onNavigateBack() {
        // A false result means no step change happened, so the base navigation runs.
        if (!handleKeyDown(KeyEvent.KEYCODE_BACK, null)) {
            super.onNavigateBack()
        }
    }

    companion object {
    }

}
