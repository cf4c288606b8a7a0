/*
 * Hosts the login flow and keeps only one instance active at a time, using a process-wide flag and
 * a close broadcast. The instance that sets the flag is also the one that clears it on destroy.
 * The activity shows LoginEnterFragment, closes when a FlagHolder with enabled false arrives on
 * RxBus, forwards activity results to the QQ login manager and delegates user filtering to
 * UserAuthGate.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.base.app.setStatusBarTransparent
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.social.qq.QqLoginManager
import xy.ixbero.vvlive.android.model.FlagHolder
import xy.ixbero.vvlive.android.model2.User

class LoginActivity : SingleFragmentActivity(), ItemFilter {
    @Override
    override fun shouldInitFragment(): Boolean {
        return false
    }

    @Override
    override fun initContent() : Unit {
        setStatusBarTransparent()
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A second launch while another login is open finishes at once. ownsLoginFlag stays false,
        // so its onDestroy leaves the flag set.
        if (isLoginInProgress()) {
            finish()
            return
        }

        setLoginInProgress(true)
        ownsLoginFlag = true

        // level 1: other instances close themselves in onCloseRequested
        sendCloseBroadcast(hashCode(), 1)

        RxBus.instance.observeOfType(FlagHolder::class.java)
            .compose(createConsumer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { r ->
                if (!r.enabled) {
                    finish()
                }
            }
        showLoginFragment()
    }

    override fun onCloseRequested(senderHash: Int, level: Int) {
        // Ignores its own broadcast; any other instance finishes at level 1 or higher.
        if (senderHash != hashCode() && level >= 1) {
            finish()
        }
    }

    @Override
    override fun onDestroy() {
        super.onDestroy()
        if (ownsLoginFlag) {
            setLoginInProgress(false)
        }
        loginEnterFragment.onHostDestroy(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        QqLoginManager.onActivityResult(requestCode, resultCode, data)
    }

    @Override
    override fun handleFragmentBack(current: Fragment): Boolean {
        // Back from any other fragment returns to the enter fragment and is consumed. On the enter
        // fragment itself, back falls through to the default handling.
        if (current != loginEnterFragment) {
            showLoginFragment()
            return true
        }
        return false
    }

    fun showLoginFragment() {
        getSupportFragmentManager()
            .beginTransaction()
            .replace(contentId, loginEnterFragment as Fragment)
            .commitAllowingStateLoss()
    }

    @Override
    override fun test(my: User): Boolean {
        return authGate.test(my)
    }

    /**
     * A single instance is reused for every replace and for the onHostDestroy call.
     */
    private val loginEnterFragment: LoginEnterFragment by lazy{
        LoginEnterFragment()
    }

    private val authGate = UserAuthGate(this)

    private var ownsLoginFlag = false

    companion object {
        /**
         * Shared across all instances for the life of the process; it is not saved anywhere.
         */
        private var loginInProgress = false

        fun setLoginInProgress(loginInProgress : Boolean) {
            LoginActivity.loginInProgress = loginInProgress
        }

        fun isLoginInProgress() : Boolean {
            return loginInProgress
        }
    }
}
