/*
 * Lets the user withdraw money. Once the views are bound, it loads the stored bank card into the
 * header labels, filters the typed amount, validates it on commit and sends a withdraw request for
 * the current accountType. Both network calls share one progress dialog: onLoadStart opens it and
 * onError closes it, and onError also runs on success with showError false. A successful withdraw
 * posts an event on RxBus and finishes the activity. Subclasses supply the layout and may replace
 * submitWithdraw, parseAmount and toWithdrawUnits.
 */
package xy.ixbero.vvlive.android.ui.user.drawmoney

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import retrofit2.HttpException
import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.model.UserInfoChangedEvent as DrawingSuccessEvent
import xy.ixbero.vvlive.android.model2.BankCardInfo
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.WebInAppActivity
import xy.ixbero.vvlive.android.util.ErrorCodeException as MessageException
import ixbero.vvlive.android.view.TextUnderliner

abstract class AbsDrawingFragment : LazyFragment(), ErrorHandler {
    @BindView(R.id.bank_name) lateinit var bankName: TextView
    @BindView(R.id.bank_card) lateinit var bankCard: TextView
    @BindView(R.id.bank_set) lateinit var bankSet: View
    @BindView(R.id.incoming) lateinit var incoming: TextView
    @BindView(R.id.incoming_tip) lateinit var incomingTip: TextView
    @BindView(R.id.money) lateinit var money: EditText
    @BindView(R.id.commit) lateinit var commit: Button
    @BindView(R.id.rule) lateinit var rule: View

    private var loadingDialog: ProgressDialog? = null
    /**
     * Never reassigned. It is what loadBankCard shows when the card request fails, so the labels
     * fall back to whatever a fresh BankCardInfo holds.
     */
    private val bankInfo = BankCardInfo()

    /**
     * Passed straight to api.withdraw, and it decides the conversion in toWithdrawUnits.
     * DrawingActivity sets it before showing the fragment; otherwise it stays 1.
     */
    var accountType: Int = 1

    protected val api: ApiService = AppComponentHolder.appc.getApi()

    override fun initData() {
        // Without a root view nothing is bound, and every lateinit view below would throw on first
        // access.
        val view = rootView ?: return
        // Binding with this also fills a subclass's own @BindView fields, so subclasses depend on
        // this call too.
        ButterKnife.bind(this, view)
        commit.setOnClickListener { submitWithdraw() }
        // The rule view may be any View. Only a TextView gets underlined, but any kind still opens
        // the rules page.
        if (rule is TextView)
            TextUnderliner.underline(rule as TextView)
        rule.setOnClickListener { showWithdrawRules() }

        bankSet.setOnClickListener {
            val a = activity
            // The tap switches to the Alipay fragment only when DrawingActivity hosts this
            // fragment; under any other activity it does nothing.
            if (a is DrawingActivity) {
                a.showAlipayFragment()
            }
        }
        // Keeps the amount at most 7 characters and drops a trailing non-digit
        money.addTextChangedListener(object : TextWatcher {
            // setText here re-enters this callback, and the second pass sees at most 7 characters
            // ending in a digit, so it stops. For example, pasting "12345678" leaves "1234567".
            // Only the last character is checked, so parseAmount re-checks every character on
            // submit.
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty()) {
                    return
                }
                if (s.length > 7) {
                    money.setText(s.subSequence(0, 7))
                    money.setSelection(money.text.length)
                } else {
                    val c = s[s.length - 1]
                    if (!c.isDigit() || c == '.') {
                        money.setText(s.subSequence(0, s.length - 1))
                        money.setSelection(money.text.length)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("提现")
        loadBankCard()
    }

    protected open fun submitWithdraw() {
        val trim = money.text.toString().trim()
        val p = parseAmount(trim)
        // parseAmount has already shown a tip whenever it returns -1, so a non-positive value just
        // stops here.
        if (p > 0) {
            requestWithdraw(toWithdrawUnits(p))
        }
    }

    protected fun requestWithdraw(amount: Int) {
        // The progress dialog opens on subscribe and is closed through onError on both failure and
        // success.
        api.withdraw(accountType, amount)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(createConsumer<Any>())
                .subscribeBy({
                    onLoadStart()
                }, { e: Throwable ->
                    val ae = when (e) {
                        is ApiException -> e
                        is Exception -> {
                            val apiError = ApiError.fromException(e)
                            if (apiError != null) {
                                ApiException(apiError, e)
                            } else {
                                e
                            }
                        }
                        else -> e
                    }
                    onError(true, ae)
                    when (ae) {
                        is ApiException -> {
                            val errcode = ae.error.errcode
                            tip("提现异常 (${ErrorMessages.getPaymentMessage(errcode)})")
                        }
                        is HttpException ->
                            tip("提现异常 - ${ae.message()} ${ae.code()}")
                        is MessageException ->
                            tip("提现异常 - ${ae.userMessage}")
                        else ->
                            tip("提现异常")
                    }
                }, {
                    tip("提现已申请，请留意支付宝账户信息")
                    // This is posted before the activity finishes. The onError(false, null) call
                    // that follows only closes the dialog.
                    RxBus.instance.post(DrawingSuccessEvent())
                    onError(false, null)
                    activity?.finish()
                })
    }

    protected open fun parseAmount(amount: String): Int {
        if (amount.isEmpty()) {
            tip("输入提现金额")
            return -1
        }

        // Any non-digit is rejected, so a decimal point, sign or inner space all give the integer
        // tip.
        for (c in amount) {
            if (!c.isDigit() || c == '.') {
                tip("金额必须是整数")
                return -1
            }
        }

        // Through the watcher at most 7 digits reach here, so toInt fits an Int. The largest,
        // 9999999, times 100 in toWithdrawUnits is 999999900, still below Int.MAX_VALUE.
        var y = amount.toInt()
        if (y < 100) {
            tip("金额大于100")
            return -1
        }
        // Integer division drops the last digit: 125 / 10 * 10 = 120 < 125, so 125 is rejected and
        // 130 passes. Unlike the checks above, this one does not return early; it returns -1
        // through y.
        if (y / 10 * 10 < y) {
            tip("金额必须是${10}的倍数")
            y = -1
        }

        return y
    }

    protected open fun toWithdrawUnits(amount: Int): Int {
        // Type 1 amounts are multiplied by 100 before sending, so 150 becomes 15000. Other types
        // pass the number unchanged.
        return if (accountType == 1) {
            amount * 100
        } else {
            amount
        }
    }

    open fun showWithdrawRules() {
        context?.let {
            WebInAppActivity.start(it, "http://img.example/static/withdrawrules.html", "提现规则", true)
        }
    }

    override fun onLoadStart() {
        // The dialog is created lazily and dropped in onError, so the first load after a dismiss
        // builds a new instance.
        if (loadingDialog == null) {
            val d = ProgressDialog(context, 0, null, false, null)
            d.setMessage("请稍候...")
            loadingDialog = d
        }
        loadingDialog?.show()
    }

    override fun onError(showError: Boolean, error: Throwable?) {
        // This only closes and clears the dialog and shows nothing. Callers show their own tips,
        // and success calls it with showError false.
        loadingDialog?.let {
            it.dismiss()
            loadingDialog = null
        }
    }

    private fun loadBankCard() {
        api.getBankCard().compose(createConsumer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onStart = {
                    onLoadStart()
                }, onError = { e ->
                    val ae = if (e !is ApiException && e is Exception) {
                        val apiError = ApiError.fromException(e)
                        if (apiError != null) {
                            ApiException(apiError, e)
                        } else {
                            e
                        }
                    } else {
                        e
                    }
                    onError(true, ae)
                    showBankInfo(bankInfo)
                }, onNext = { bank ->
                    showBankInfo(bank)
                    onError(false, null)
                })
    }

    private fun showBankInfo(info: BankCardInfo) {
        // An empty field gets fixed placeholder text instead of a blank label. The card number is
        // shown exactly as received.
        if (info.bankName.isNotEmpty()) {
            bankName.text = info.bankName
        } else {
            bankName.text = "未设置"
        }
        if (info.cardNum.isNotEmpty()) {
            val n = info.cardNum
            bankCard.text = n
        } else {
            bankCard.text = "点击设置提现渠道"
        }
    }
}
