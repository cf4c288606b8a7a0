package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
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
import xy.ixbero.vvlive.android.util.RequestException
import ixbero.vvlive.android.view.LabelEditLayout
import ixbero.vvlive.android.view.TextUnderliner

class PhoneRegisterFragment : LazyFragment(), View.OnClickListener, ErrorHandler, BackHandler {

    @BindView
    lateinit var phone: LabelEditLayout
    @BindView
    lateinit var sendVerify: Button
    @BindView
    lateinit var verify: LabelEditLayout
    @BindView
    lateinit var password: LabelEditLayout
    @BindView
    lateinit var register: Button
    @BindView
    lateinit var policy: TextView
    @BindView
    lateinit var bindTip: TextView

    private val api = AppComponentHolder.getInstance().apiService

    private lateinit var verifyCode: SmsCodeController
    private var token: String? = null

    private val isBindMode: Boolean
        get() = !token.isNullOrEmpty()

    private val actionLabel: String
        get() = if (isBindMode) "绑定" else "注册"

    override fun getLayoutId(): Int = R.layout.layout_phone_register

    override fun initData() {
        val view = rootView ?: return
        ButterKnife.bind(this, view)

        verifyCode = SmsCodeController(sendVerify)
        register.setOnClickListener(this)
        TextUnderliner.underline(policy)
        policy.setOnClickListener(this)

        RxTextView.textChanges(phone.editView)
                .a(createConsumer<CharSequence>())
                .a(io.reactivex.c.a_2 { verifyCode.startCountdown() })
                .subscribeBy { verifyCode.onPhoneChanged(it.toString()) }
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        token = ObjectCache.getInstance().get("token") as? String
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as? LifecycleActivity)?.supportActionBar?.b()
        if (!isBindMode) {
            title = "手机注册"
            StatTracker.trackRegisterAccount("first_party")
        } else {
            title = "绑定手机"
            register.text = "绑定"
            password.visibility = View.GONE
            bindTip.visibility = View.VISIBLE
            StatTracker.trackRegisterAccount("third_party")
        }
    }

    override fun <T> createConsumer(): com.d.a.b_2<T> {
        return (activity as? LifecycleActivity)?.createConsumer<T>() ?: super.createConsumer()
    }

    private var dialog: CustomDialog? = null
    override fun handleBack(activity: Activity?): Boolean {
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
    override fun onLoading() {
        var dialog = loadingDialog
        if (dialog == null) {
            dialog = ProgressDialog(context, 0, null, false, null)
            dialog.setMessage("请稍候...")
            loadingDialog = dialog
        }
        dialog.show()
    }

    override fun onError(failed: Boolean, e: Throwable?) {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun register() {
        val ph = phone.editText.toString().trim()
        val pw = password.editText.toString().trim()
        val vr = verify.editText.toString().trim()
        val token = token

        if (ph.isEmpty() || (pw.isEmpty() && token.isNullOrEmpty()) || vr.isEmpty()) return

        register.isEnabled = false

        // bind mode sends no password; registration sends its MD5 hex
        val bindPassword = if (!isBindMode) c.f.a(pw).e().f() else null
        api.verifyPhone(ph, vr)
            .a(api.register(ph, bindPassword, token))
            .c(ApiRequest())
            .a(io.reactivex.c.f { _: String -> UserManager.getInstance().refreshUser() })
            .a(AndroidSchedulers.mainThread())
            .subscribeBy({ onLoading() }, { err ->
                val e = if (err is ApiException) err else (err as? Exception)?.let { ex -> ApiError.fromException(ex)?.let { ApiException(it, ex) } } ?: err
                onError(true, e)
                val prompt = actionLabel + "失败"
                when (e) {
                    is ApiException  -> {
                        val code = e.error.errcode
                        tip(prompt + " (" + ErrorMessages.getAuthMessage(code) + ')')
                    }
                    is d.h -> tip(prompt + " - " + e.b() + " " + e.a())
                    is RequestException -> tip(prompt + " - " + e.getUserMessage())
                    else               -> {
                        tip(prompt)
                    }
                }
                this.register.isEnabled = true
            }, onNext = { user ->
                tip(actionLabel + "成功")
                if (!isBindMode) {
                    StatTracker.trackRegisterAccountSuccess("first_party")
                } else {
                    StatTracker.trackRegisterAccountSuccess("third_party")
                }
                (activity as? UserResultHandler)?.onResult(user)
                this@PhoneRegisterFragment.register.isEnabled = true
                this@PhoneRegisterFragment.onError(false, null)
            })
    }
}
