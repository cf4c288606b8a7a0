/*
 * Hosts the phone login, registration and forgotten-password fragments, replacing one at a time
 * into contentId, and forwards the ItemFilter check on a logged-in user to its UserAuthGate.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment
import xy.ixbero.vvlive.android.model2.User

class PhoneLoginActivity : SingleFragmentActivity(), ItemFilter {

    /**
     * Lazy, so each fragment is created on first show and the same instance is reused by later
     * replaces.
     */
    private val phoneRegister by lazy { PhoneRegisterFragment() }
    private val phoneLogin by lazy { PhoneLoginFragment() }
    private val phoneForget by lazy { PhoneForgetPasswdFragment() }
    private val loginHelper = UserAuthGate(this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or 1 opens login; any other value opens registration.
        var index = intent.getIntExtra("index", 1)
        if (index == 1) {
            showLoginFragment()
        } else {
            showRegisterFragment()
        }
    }

    /**
     * True means the back press was handled: forget-password returns to login, registration
     * decides for itself, and others are not handled.
     */
    override fun handleFragmentBack(current: Fragment) = current.let {
        when (it) {
            is PhoneForgetPasswdFragment -> {
                showLoginFragment()
                true
            }
            is PhoneRegisterFragment -> it.handleBack(this)
            else -> false
        }
    }

    fun showRegisterFragment() {
        supportFragmentManager.beginTransaction()
                .replace(contentId, phoneRegister)
                .commitAllowingStateLoss()
    }

    fun showLoginFragment() {
        supportFragmentManager.beginTransaction()
                .replace(contentId, phoneLogin)
                .commitAllowingStateLoss()
    }

    fun showForgetFragment() {
        supportFragmentManager.beginTransaction()
                .replace(contentId, phoneForget)
                .commitAllowingStateLoss()
    }


    override fun test(user: User) = loginHelper.test(user)

    companion object
}
