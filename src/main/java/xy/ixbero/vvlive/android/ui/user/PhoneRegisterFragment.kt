/*
 * This fragment handles phone sign-up, and phone binding when a non-empty token is found in
 * ObjectCache under "token". Phone field edits stream into SmsCodeController, which is given the
 * send button. The register button reads the three fields, verifies the SMS code, registers, and
 * then refreshes the current user. The token decides bind mode. Bind mode changes the title, hides
 * the password field, shows the bind tip and makes back presses ask for confirmation. onLoadStart
 * and onError share one progress dialog field.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle2.LifecycleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import okio.ByteString
import retrofit2.HttpException
import xy.ixbero.android.base.app.BackHandler
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiRequest
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.WebInAppActivity
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.util.ErrorCodeException as RequestException
import ixbero.vvlive.android.view.LabelEditLayout
import ixbero.vvlive.android.view.TextUnderliner

class PhoneRegisterFragment : LazyFragment(), View.OnClickListener, ErrorHandler, BackHandler {

    @BindView(R.id.phone)
    lateinit var phone: LabelEditLayout
    @BindView(R.id.send)
    lateinit var sendVerify: Button
    @BindView(R.id.verify_code)
    lateinit var verify: LabelEditLayout
    @BindView(R.id.password)
    lateinit var password: LabelEditLayout
    @BindView(R.id.register)
    lateinit var register: Button
    @BindView(R.id.policy)
    lateinit var policy: TextView
    @BindView(R.id.phone_bind_tip)
    lateinit var bindTip: TextView

    private val api = AppComponentHolder.appc.getApi()

    private lateinit var verifyCode: SmsCodeController
    private var token: String? = null

    /**
     * Bind mode depends only on the token, so a null or empty token means plain registration.
     */
    private val isBindMode: Boolean
        get() = !token.isNullOrEmpty()

    private val actionLabel: String
        get() = if (isBindMode) "绑定" else "注册"

    override fun getLayoutId(): Int = R.layout.layout_phone_register

    override fun initData() {
        // Without a root view nothing is bound, and the lateinit views and controller stay unset.
        val view = rootView ?: return
        ButterKnife.bind(this, view)

        verifyCode = SmsCodeController(sendVerify)
        register.setOnClickListener(this)
        TextUnderliner.underline(policy)
        policy.setOnClickListener(this)

        // Each edit pushes the current phone text to the controller. The lifecycle transformer
        // ends the stream with its owner, and doFinally then stops the controller whether the
        // stream completes, errors or is disposed.
        RxTextView.textChanges(phone.editView)
                .compose(createConsumer<CharSequence>())
                .doFinally(Action { verifyCode.stop() })
                .subscribeBy { verifyCode.updatePhone(it.toString()) }
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        // The cached value is used only if it is a String; any other type leaves the token null,
        // which selects registration.
        token = ObjectCache.getInstance().get("token") as? String
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as? LifecycleActivity)?.supportActionBar?.show()
        if (!isBindMode) {
            setTitle("手机注册")
            StatTracker.trackRegisterAccount("first_party")
        } else {
            setTitle("绑定手机")
            register.text = "绑定"
            password.visibility = View.GONE
            bindTip.visibility = View.VISIBLE
            StatTracker.trackRegisterAccount("third_party")
        }
    }

    override fun <T> createConsumer(): LifecycleTransformer<T> {
        // This prefers the host activity's transformer so subscriptions follow the activity
        // lifecycle, and falls back to the fragment's own one otherwise.
        return (activity as? LifecycleActivity)?.createConsumer<T>() ?: super.createConsumer<T>()
    }

    private var dialog: CustomDialog? = null
    override fun handleBack(activity: Activity?): Boolean {
        // Back is intercepted only in bind mode while no confirm dialog is recorded, and returning
        // true consumes it. Cancel navigates back through the host activity, while the positive
        // button clears the field so a later back press asks again.
        if (isBindMode && dialog == null) {
            val builder = CustomDialog.Builder(context)
            builder.setTitle(R.string.dialog_title_tip)
                .setMessage(R.string.msg_exit_bind_phone)
                .setNegativeButton(R.string.dialog_btn_cancel) { _, _ ->
                    (activity as LifecycleActivity).onNavigateBack()
                }.setPositiveButton("继续绑定") { _, _ ->
                    dialog = null
                }
            dialog = builder.show()
            return true
        }
        return false
    }

    override fun onClick(v: View) {
        if (v == register) {
            register()
        } else if (v == policy) {
            context?.let { WebInAppActivity.start(it, "http://cdn.example/static/eula.html", "用户协议", true) }
        }
    }

    private var loadingDialog: ProgressDialog? = null
    override fun onLoadStart() {
        // One progress dialog is created lazily and reused until onError drops it.
        var dialog = loadingDialog
        if (dialog == null) {
            dialog = ProgressDialog(context, 0, null, false, null)
            dialog.setMessage("请稍候...")
            loadingDialog = dialog
        }
        dialog.show()
    }

    override fun onError(failed: Boolean, e: Throwable?) {
        // This also runs on success with failed set to false, so it serves as the common end of
        // loading.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun register() {
        val ph = phone.editText.toString().trim()
        val pw = password.editText.toString().trim()
        val vr = verify.editText.toString().trim()
        val token = token

        // The password is required only without a token. Incomplete input returns silently with no
        // tip.
        if (ph.isEmpty() || (pw.isEmpty() && token.isNullOrEmpty()) || vr.isEmpty()) return

        // Disabling the button blocks duplicate submissions. Both the error and success paths
        // re-enable it.
        register.isEnabled = false

        // bind mode sends no password; registration sends its MD5 hex
        val bindPassword = if (!isBindMode) ByteString.encodeUtf8(pw).md5().hex() else null
        // register runs only after verifyPhone finishes without error. The ApiRequest mapping
        // yields a String that is discarded for refreshUser, whose user reaches onNext on the main
        // thread. The first lambda shows the progress dialog.
        api.verifyPhone(ph, vr)
            .andThen(api.register(ph, bindPassword, token))
            .map(ApiRequest())
            .flatMap(Function { _: String -> UserManager.instance.refreshUser() })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy({ onLoadStart() }, { err ->
                val e = if (err is ApiException) err else (err as? Exception)?.let { ex -> ApiError.fromException(ex)?.let { ApiException(it, ex) } } ?: err
                onError(true, e)
                val prompt = actionLabel + "失败"
                when (e) {
                    is ApiException  -> {
                        val code = e.error.errcode
                        // The auth message for the error code is appended in parentheses after the
                        // action label and failure suffix.
                        tip(prompt + " (" + ErrorMessages.getAuthMessage(code) + ')')
                    }
                    is HttpException -> tip(prompt + " - " + e.message() + " " + e.code())
                    is RequestException -> tip(prompt + " - " + e.userMessage)
                    else               -> {
                        tip(prompt)
                    }
                }
                this.register.isEnabled = true
            }, onNext = { user ->
                tip(actionLabel + "成功")
                if (!isBindMode) {
                    // After the success tip, tracking is tagged first_party or third_party by
                    // mode. The refreshed user goes to the activity if it is an ItemFilter, and
                    // the button and dialog are then reset.
                    StatTracker.trackRegisterAccountSuccess("first_party")
                } else {
                    StatTracker.trackRegisterAccountSuccess("third_party")
                }
                (activity as? ItemFilter)?.test(user)
                this@PhoneRegisterFragment.register.isEnabled = true
                this@PhoneRegisterFragment.onError(false, null)
            })
    }
}
