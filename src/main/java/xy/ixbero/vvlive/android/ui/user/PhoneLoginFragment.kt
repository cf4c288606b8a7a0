/*
 * Runs phone-number login: it binds the form views, and on the login button posts the account and
 * hashed password to the API, then refreshes the user and hands the result to the hosting activity
 * if it implements ItemFilter. onLoadStart and onError show and dismiss one shared progress
 * dialog, and the login button's enabled state is restored on both success and failure. The forget
 * link asks a PhoneLoginActivity host to swap in the forgotten-password screen.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.Bundle
import android.view.View
import android.widget.Button
import butterknife.BindView
import butterknife.ButterKnife
import io.reactivex.android.schedulers.AndroidSchedulers
import okio.ByteString
import retrofit2.HttpException
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.util.ErrorCodeException as ApiException2
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.user.UserManager
import ixbero.vvlive.android.view.LabelEditLayout

/**
 * 手机登录
 */
class PhoneLoginFragment : LazyFragment(), View.OnClickListener, ErrorHandler {
    @BindView(R.id.phone)
    lateinit var phone: LabelEditLayout
    @BindView(R.id.password)
    lateinit var passwd: LabelEditLayout
    @BindView(R.id.login)
    lateinit var login: Button
    @BindView(R.id.forget)
    lateinit var forget: View

    override fun getLayoutId() = R.layout.layout_phone_login

    override fun initData() {
        // Views are bound only when rootView exists; if it is null the views stay unbound and no
        // click listeners are set.
        rootView?.let {
            ButterKnife.bind(this, it)
            login.setOnClickListener(this)
            forget.setOnClickListener(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? LifecycleActivity)?.supportActionBar?.show()
        setTitle("手机登录")
    }

    override fun onClick(view: View?) {
        // Matches by identity against the bound views, so clicks from any other view are ignored.
        when (view) {
            login -> {
                doLogin()
            }
            // A host that is not PhoneLoginActivity makes this a no-op.
            forget -> {
                (activity as? PhoneLoginActivity)?.showForgetFragment()
            }
        }
    }

    private var progressDialog: ProgressDialog? = null

    /**
     * Reuses the stored dialog if there is one; otherwise creates it and keeps it so onError can
     * dismiss it later.
     */
    override fun onLoadStart() {
        (progressDialog ?: ProgressDialog(context, 0, null, false, null).also {
            it.setMessage("请稍候...")
            progressDialog = it
        }).show()
    }

    override fun onError(failed: Boolean, error: Throwable?) {
        // Both arguments are ignored; any call just dismisses and clears the dialog, so a later
        // onLoadStart builds a new one.
        progressDialog?.let {
            it.dismiss()
            progressDialog = null
        }
    }


    /**
     * Both fields are trimmed and must be non-empty. The password is sent only as the lowercase
     * hex MD5 of its UTF-8 bytes, as register, reset and change send it. The button stays disabled until a callback turns it back on,
     * which blocks duplicate requests.
     */
    private fun doLogin() {
        val account = phone.editText.toString().trim()
        val pwd = passwd.editText.toString().trim()
        if (account.isNotEmpty() && pwd.isNotEmpty()) {
            StatTracker.trackLogin("phone")
            login.isEnabled = false
            //登录的接口
            AppComponentHolder.appc.getApi().login(
                    account, ByteString.encodeUtf8(pwd).md5().hex())
                    .map(ApiRequest())
                    //登录成功加载用户信息
                    .flatMap { UserManager.instance.refreshUser() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            { onLoadStart() },
                            fun(it: Throwable) {
                                // Normalises the failure: an ApiException is kept, any other
                                // Exception becomes an ApiException when ApiError.fromException
                                // recognises it, and anything else passes through unchanged.
                                val err = if (it is ApiException) {
                                    it
                                } else if (it is Exception) {
                                    ApiError.fromException(it)?.let { apiError -> ApiException(apiError, it) } ?: it
                                } else {
                                    it
                                }
                                onError(true, err)
                                // Picks the message by the normalised type, so a converted error
                                // shows the auth message for its errcode rather than the raw
                                // exception text.
                                when {
                                    err is ApiException -> {
                                        val apiError = err.error
                                        var code = apiError.errcode
                                        tip("登录失败 (${ErrorMessages.getAuthMessage(code)})")
                                    }
                                    err is HttpException -> {
                                        tip("登录失败 - ${err.message()} ${err.code()}")
                                    }
                                    err is ApiException2 -> {
                                        tip("登录失败 - ${err.userMessage}")
                                    }
                                    else -> {
                                        tip("登录失败")
                                    }
                                }
                                login.isEnabled = true
                            },
                            onNext = {
                                tip("登录成功")
                                StatTracker.trackLoginSuccess("phone")
                                val activity = activity
                                if (activity is ItemFilter) {
                                    // Passes the refreshed user to the host's check, which
                                    // PhoneLoginActivity delegates to its UserAuthGate.
                                    activity.test(it)
                                }
                                login.isEnabled = true
                                onError(false, null)
                            }
                    )
        } else {
            // Reached when either trimmed field is empty; no request is sent and the button stays
            // enabled.
            tip("请输入正确的账户和密码")
        }
    }
}
