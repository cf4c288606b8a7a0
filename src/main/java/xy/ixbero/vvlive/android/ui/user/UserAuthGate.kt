/*
 * Decides where a signed-in user goes next: phone binding, a short profile form, or the main
 * screen. test returns true when it sent the user to a completion screen and false when nothing is
 * missing. Unless finishOnBack is set, the calling activity is finished after the redirect in
 * every branch.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.MainActivity
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.prefs.AccountPrefs as UserSp

class UserAuthGate(private val activity: Context) : ItemFilter {

    private var needsPhoneBind: Boolean = false;
    private var finishOnBack = false

    fun setFinishOnBack(value: Boolean): Unit {
        this.finishOnBack = value
    }

    /**
     * Checks run in order, so a missing phone wins over an unset gender (-1). When finishOnBack is
     * true and nothing is missing, no screen is started and the activity stays open.
     */
    override fun test(my: User): Boolean {
        val value = if (needsPhoneBind && my.phone.isNullOrEmpty()) {
            openPhoneLogin()
            true
        } else if (my.gender == -1) {
            openPersonLite()
            true
        } else {
            if (!finishOnBack) {
                openMain()
            }
            false
        }

        if (!finishOnBack) {
            (activity as? Activity)?.finish()
        }

        return value
    }

    fun openMain() {
        activity.startActivity(Intent(activity, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity and drops the
            // activities above it, instead of stacking a new instance.
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        })
    }

    fun openPhoneLogin() {
        // The current token is put into ObjectCache under "token" before the phone screen starts;
        // when the token is null, nothing is put.
        val token = UserSp.getInstance().token

        ObjectCache.getInstance().apply {
            token?.let { put("token", it) }
        }
        activity.startActivity(Intent(activity, PhoneLoginActivity::class.java).apply {
            this.putExtra("index", 2)
        })
    }

    fun openPersonLite() {
        activity.startActivity(Intent(activity, PersonLiteActivity::class.java))
    }
}
