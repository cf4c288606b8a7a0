/*
 * Resets an account password with a phone number, an SMS code and a new password. The SMS
 * controller attached to the send button is told the current phone number on every edit. On submit
 * the trimmed inputs are checked, and verifyPhone and resetPassword are chained into one request.
 * The new password is sent as an MD5 hex string. Lifecycle binding comes from the host
 * LifecycleActivity when it supplies a transformer. Success shows a tip and navigates back;
 * failure shows a tip built from the error type and re-enables the button.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import com.trello.rxlifecycle2.LifecycleTransformer
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import okio.ByteString
import retrofit2.HttpException

import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.WebInAppActivity
import xy.ixbero.vvlive.android.util.ErrorCodeException as ServiceException
import ixbero.vvlive.android.view.LabelEditLayout
import ixbero.vvlive.android.view.TextUnderliner

class PhoneForgetPasswdFragment : LazyFragment(),
        View.OnClickListener, ErrorHandler {

    private lateinit var verifyCode: SmsCodeController

    @BindView(R.id.phone)
    lateinit var phone: LabelEditLayout
    @BindView(R.id.verify_code)
    lateinit var verify: LabelEditLayout
    @BindView(R.id.password)
    lateinit var password: LabelEditLayout
    @BindView(R.id.send)
    lateinit var sendVerify: Button
    @BindView(R.id.register)
    lateinit var register: Button

    @BindView(R.id.policy)
    lateinit var policy: TextView

    private var progressDialog: ProgressDialog? = null

    private val userApi: ApiService = AppComponentHolder.appc.getApi()


    override fun getLayoutId(): Int {
        return R.layout.layout_phone_forget_pass
    }

    override fun initData() {
        val rootView = rootView
        if (rootView != null) {
            ButterKnife.bind(this, rootView)

            // The "find_password" extra is set on the controller before any phone update reaches
            // it.
            verifyCode = SmsCodeController(sendVerify)
                    .apply {
                        extra = "find_password"
                    }

            register.setOnClickListener(this)

            TextUnderliner.underline(policy)
            policy.setOnClickListener(this)

            // Each change to the phone field is pushed into the controller, bound to the lifecycle
            // returned by createConsumer.
            RxTextView.textChanges(phone.editView)
                    .compose(createConsumer<CharSequence>())
                    .subscribeBy {
                        verifyCode.updatePhone(it.toString())
                    }
        }
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity
        // The action bar is shown only when the host is a LifecycleActivity; other hosts just get
        // the title.
        if (activity is LifecycleActivity) {
            activity.supportActionBar?.show()
        }
        setTitle("重置密码")
    }

    /**
     * The host activity's transformer is preferred; the base implementation is the fallback when
     * the host is not a LifecycleActivity or returns null.
     */
    override fun <T> createConsumer(): LifecycleTransformer<T> {

        val activity = activity
        if (activity is LifecycleActivity) {
            val consumer = activity.createConsumer<T>()
            if (consumer != null) return consumer
        }

        return super.createConsumer<T>()
    }

    override fun onClick(v: View?) {
        if (v == register) {
            submit()
        } else if (v == policy) {
            // Opens the user agreement in the in-app web activity; without a context the click is
            // ignored.
            val context = context ?: return

            WebInAppActivity.start(context, "http://docs.example/static/eula.html",
                    "用户协议",
                    true)
        }
    }

    override fun onLoadStart() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context, 0, null, false, null)
                    .apply {
                        setMessage("请稍候...")
                    }
        }

        progressDialog?.show()
    }

    /**
     * The dialog is dropped after dismissal, so the next onLoadStart builds a fresh one.
     */
    override fun onError(hasHandled: Boolean, t: Throwable?) {
        progressDialog?.run {
            dismiss()
            progressDialog = null
        }
    }

    private fun submit() {
        val phone = phone.editText.toString()
        val trimPhone = phone.trim()

        val password = password.editText.toString()
        val trimPassword = password.trim()

        val verifyCode = verify.editText.toString()
        val trimVerifyCode = verifyCode.trim()

        // Any blank field makes submit return silently, with no tip and the button left enabled.
        if (trimPhone.isEmpty() || trimPassword.isEmpty() || trimVerifyCode.isEmpty()) {
            return
        }

        // Disabled to block duplicate requests; both the error and success callbacks turn it back
        // on.
        register.isEnabled = false

        // The password goes over the wire as a lowercase MD5 hex digest of its trimmed UTF-8
        // bytes, always 32 characters; for example "abc" becomes 900150983cd24fb0d6963f7d28e17f72.
        val resetPasswordParam = ByteString.encodeUtf8(trimPassword)
                .md5()
                .hex()

        // resetPassword(...) is invoked while the chain is built, as the argument to andThen(...), not
        // after verifyPhone finishes.
        userApi.verifyPhone(trimPhone, trimVerifyCode)
                .andThen(userApi.resetPassword(trimPhone, resetPasswordParam))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(createConsumer<Any>())
                .subscribeBy({

                    this.onLoadStart()
                }, {
                    // A generic Exception is wrapped in an ApiException when
                    // ApiError.fromException recognizes it, so auth failures reach the first
                    // branch below. Errors that are not Exceptions pass through unchanged.
                    var handledException: Throwable = it
                    if (it !is ApiException && it is Exception) {
                        val authException = ApiError.fromException(it)
                        if (authException != null) {
                            handledException = ApiException(authException, it)
                        }
                    }

                    // This dismisses the progress dialog before the failure tip is shown.
                    onError(true, handledException)

                    when (handledException) {
                        is ApiException -> {
                            // The errcode is mapped to readable text through
                            // ErrorMessages.getAuthMessage.
                            val errcode = handledException.error.errcode
                            tip("修改密码失败 (" + ErrorMessages.getAuthMessage(errcode) + ")")
                        }
                        is HttpException -> {
                            // Shows the HTTP reason phrase and status code, for example "Not Found
                            // 404".
                            tip("修改密码失败 - " + handledException.message() + " " + handledException.code())
                        }
                        is ServiceException -> {
                            tip("修改密码失败 - " + handledException.userMessage)
                        }
                        else -> {
                            tip("修改密码失败")
                        }
                    }

                    register.isEnabled = true

                }, {

                    tip("修改成功")
                    register.isEnabled = true;

                    // Reuses onError only to dismiss the dialog; no tip is shown here.
                    onError(false, null)

                    val activity = activity
                    // Navigation back happens only inside a LifecycleActivity; any other host
                    // stays on this screen.
                    if (activity is LifecycleActivity) {
                        activity.onNavigateBack()
                    }

                })

    }
}
