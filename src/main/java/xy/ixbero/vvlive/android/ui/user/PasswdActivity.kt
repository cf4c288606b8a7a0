/*
 * Hosts a single ModifyPasswordFragment, placing it in the content container on every onCreate,
 * and never handles back presses itself.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment

class PasswdActivity : SingleFragmentActivity(){

    private val modify: ModifyPasswordFragment by lazy { ModifyPasswordFragment() }

    override fun handleFragmentBack(current: Fragment): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This also runs after recreation, so any restored fragment in the container is replaced
        // by the held instance.
        showFragment()
    }

    fun showFragment(){
        supportFragmentManager.beginTransaction()
                .replace(contentId,modify)
                .commitAllowingStateLoss()
    }
}
