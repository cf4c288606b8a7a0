/*
 * Drives the login screen by calling the user API, observing on the main thread, saving the
 * returned user and then signing in to the live SDK with that user's id and sign. The view learns
 * the outcome only through onError, whose boolean is true on failure; a false flag with a null
 * error means both logins succeeded. The presenter hands itself to the view on construction.
 */
package xy.ixbero.vvlive.android

import com.tencent.ilivesdk.ILiveCallBack
import com.tencent.ilivesdk.core.ILiveLoginManager
import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.auth.ApiClient
import xy.ixbero.vvlive.android.user.UserManager

class LoginPresenter(val view: LoginContract.View) : LoginContract.Presenter {

    init {
        view.setPresenter(this)
    }

    override fun start() {
    }

    override fun login(username: String, password: String) {
        val observable = ApiClient.getApi().login(username, password)
                .observeOn(AndroidSchedulers.mainThread())
        observable.subscribeBy({
            view.onLoadStart()
        }, {
            view.onError(true, it)
        }) { user ->
            UserManager.instance.saveUser(user)
            if (Logger.isLogEnabled()) {
                // the login signature is a credential and stays out of the log
                Logger.getDefault().debug("login: ${user.id}, ${user.nickname}")
            }
            // The SDK login starts only after the user is saved, so a failure here leaves the user
            // stored locally.
            ILiveLoginManager.getInstance().iLiveLogin(user.id, user.sign, object : ILiveCallBack<Any> {
                override fun onSuccess(o: Any?) {
                    view.onError(false, null)
                }

                override fun onError(module: String?, code: Int, desc: String?) {
                    val es = "$module, login fail, $code, $desc"
                    if (Logger.isLogEnabled()) {
                        Logger.getDefault().error(es, null)
                    }
                    // The module, code and description are folded into one message so the view
                    // receives a single exception.
                    view.onError(true, RuntimeException(es))
                }
            })
        }
    }

    override fun stop() {

    }
}
