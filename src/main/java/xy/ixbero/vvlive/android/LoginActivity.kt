/*
 * Login screen that sets up the live SDK on creation, skips straight to the live screen when a
 * user is already stored, and otherwise checks that both fields are non-blank before passing them
 * to the presenter. The presenter's callbacks drive the button: onLoadStart disables it, onError
 * re-enables it, then shows a tip and moves on to the live screen when the attempt did not fail.
 */
package xy.ixbero.vvlive.android

import android.os.Bundle
import android.view.View
import android.widget.EditText
import butterknife.BindView
import butterknife.ButterKnife
import com.tencent.ilivesdk.ILiveSDK
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.vvlive.android.user.UserManager
import org.jetbrains.anko.intentFor

class LoginActivity : LifecycleActivity(), View.OnClickListener, LoginContract.View {
    @BindView(R.id.username)
    lateinit var username: EditText
    @BindView(R.id.password)
    lateinit var password: EditText
    @BindView(R.id.login)
    lateinit var login: View
    /**
     * Filled only through setPresenter; onClick reads it, so it must be set before the button is
     * pressed or an UninitializedPropertyAccessException follows.
     */
    lateinit var present: LoginContract.Presenter

    override fun setPresenter(presenter: LoginContract.Presenter) {
        bindPresenter(presenter)
    }

    fun bindPresenter(presenter: LoginContract.Presenter) {
        this.present = presenter
    }

    override fun initContent() {
        setContentView(R.layout.layout_logins)
        ButterKnife.bind(this)
        login.setOnClickListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoginPresenter(this)
        var sdkAppId = 1400033545;
        var accountType = 13534;
        // The SDK is initialised before the stored-user check so it is ready even when this screen
        // navigates away at once.
        ILiveSDK.getInstance().initSdk(getApplicationContext(), sdkAppId, accountType);

        if (UserManager.instance.hasUser()) {
            navigateToLive()
        }
    }

    /**
     * Username is checked before password; the first blank field gets focus and nothing is sent.
     * Values are trimmed, so "  a " is sent as "a" and "   " counts as empty.
     */
    override fun onClick(v: View?) {
        if (v == login) {
            val usernameText = username.text.toString().trim()
            if (usernameText.isEmpty()) {
                username.requestFocus()
            } else {
                val passwordText = password.text.toString().trim()
                if (passwordText.isEmpty()) {
                    password.requestFocus()
                } else {
                    present.login(usernameText, passwordText)
                }
            }
        }
    }

    override fun onLoadStart() {
        login.isEnabled = false
    }

    /**
     * The failed flag alone decides the outcome: false is treated as a successful login and
     * navigates away.
     */
    override fun onError(failed: Boolean, error: Throwable?) {
        login.isEnabled = true
        if (failed) {
            tip("Login error")
        } else {
            tip("登录成功")
            navigateToLive()
        }
    }

    fun navigateToLive() {
        // finish removes this screen, so going back from the live screen does not return here.
        startActivity(intentFor<LiveActivity>())
        finish()
    }
}
