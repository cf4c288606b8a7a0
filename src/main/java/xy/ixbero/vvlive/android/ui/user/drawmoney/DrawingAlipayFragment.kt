/*
 * Collects an Alipay account and an SMS verification code, submits them through the API's
 * setBankCard call, and reports the result as a tip. initData binds the views and wires the commit
 * button, the send-code controller and the bind-phone link. onActivityCreated then fills the phone
 * and real name from the cached user, or from a refreshed one. Submission errors pass through
 * onError, which shows the error code when the error is an ApiException. On success the host
 * DrawingActivity, if it is one, is asked to show its drawing fragment.
 */
package xy.ixbero.vvlive.android.ui.user.drawmoney

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import ixbero.vvlive.android.view.LabelEditLayout
import ixbero.vvlive.android.view.TextUnderliner
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.user.SendCodeButtonHandler
import xy.ixbero.vvlive.android.ui.user.SmsCodeController
import xy.ixbero.vvlive.android.ui.user.UserAuthGate
import xy.ixbero.vvlive.android.user.UserManager

class DrawingAlipayFragment : LazyFragment(), ErrorHandler {
    override fun getLayoutId(): Int {
        return R.layout.layout_drawing_alipay
    }

    @BindView(R.id.alipay_account)
    lateinit var alipayAccount: LabelEditLayout

    @BindView(R.id.realname)
    lateinit var realName: LabelEditLayout

    @BindView(R.id.verify_code)
    lateinit var verify: LabelEditLayout

    @BindView(R.id.bind_phone_tip)
    lateinit var bindPhone: TextView

    @BindView(R.id.commit)
    lateinit var commit: Button

    @BindView(R.id.send)
    lateinit var sendVerify: Button
    /**
     * Set in initData to a handler on the send button, starting with an empty phone; applyUserInfo
     * later gives it the user's phone.
     */
    private lateinit var verifyCode: SmsCodeController
    /**
     * Lazy, so the activity is only read when the bind-phone link is clicked; the !! throws if the
     * fragment is detached at that moment.
     */
    private val redirector: UserAuthGate by lazy {
        UserAuthGate(activity!!)
    }

    /**
     * Each empty field stops the submission with a tip and moves focus to that field, the account
     * being checked first.
     */
    private fun onCommitClick() {
        val account = alipayAccount.editText.toString().trim()
        if (account.isEmpty()) {
            tip("请填写支付宝账号")
            alipayAccount.requestEditFocus()
            return
        }
        val code = verify.editText.toString().trim()
        if (code.isEmpty()) {
            tip("请填写验证码")
            verify.requestEditFocus()
            return
        }
        // The callbacks are moved to the main thread because they show tips and switch fragments.
        AppComponentHolder.appc.getApi().setBankCard(
                "支付宝", null, null,
                account, code
            )
                .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            {
                onLoadStart()
            },
            {
                // Errors that are not Exceptions, and Exceptions that ApiError cannot map, reach
                // onError unchanged, so only the plain failure tip appears for them.
                var e = it
                if (e !is ApiException && e is Exception) {
                    val err = ApiError.fromException(e)
                    if (err != null) {
                        e = ApiException(err, e)
                    }
                }
                onError(true, e)
            },
            onComplete = {
                tip("支付宝信息已提交，请等待审核")
                onError(false, null)
                (activity as? DrawingActivity)?.showDrawingFragment()
            }
        )
    }

    override fun initData() {
        rootView?.let {
            ButterKnife.bind(this, it)
            commit.setOnClickListener { onCommitClick() }
            // The real name field cannot be edited; applyUserInfo fills it from the user.
            realName.editView.isEnabled = false
            verifyCode = SendCodeButtonHandler(sendVerify)
            verifyCode.updatePhone("")
            TextUnderliner.underline(bindPhone)
            bindPhone.setOnClickListener { redirector.openPhoneLogin() }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("支付宝提现设置")
        val user = UserManager.instance.user
        // A cached user with a phone needs no network call, so the bind-phone link is hidden.
        // Otherwise the user is reloaded and the link is hidden once a phone is bound. A load failure is silently
        // ignored.
        if (user != null && user.phone.isNotEmpty()) {
            bindPhone.visibility = View.GONE
            applyUserInfo(user)
        } else {
            UserManager.instance.refreshUser()
                    .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                {},
                {},
                onNext = {
                    if (it.phone.isNotEmpty()) {
                        bindPhone.visibility = View.GONE
                    }
                    applyUserInfo(it)
                }
            )
        }
    }

    /**
     * Needs initData to have run first, since verifyCode and realName are lateinit and only set
     * there.
     */
    private fun applyUserInfo(it: User) {
        verifyCode.updatePhone(it.phone)
        realName.editView.setText(it.realName)
    }

    override fun onLoadStart() {

    }

    /**
     * Only flag true shows a tip; onLoadStart does nothing, so there is no loading indicator.
     */
    override fun onError(flag: Boolean, error: Throwable?) {
        if (flag) {
            if (error is ApiException) {
                tip("提交失败 " + error.error.errcode)
            } else {
                tip("提交失败")
            }
        }
    }
}
