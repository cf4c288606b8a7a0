/*
 * Runs an abstract deposit screen. The user either taps a preset amount in the amount grid or
 * types a whole number into the custom field, and the result is kept in selectedAmount, where a
 * typed value is multiplied by 100 before it is stored. The commit button label follows
 * selectedAmount. The preset list and the custom field clear each other, so only one source of the
 * amount is active at a time. On commit the amount is checked, the pay method selected in
 * payAdapter is mapped to a presenter call, and the presenter reports back through onLoadStart,
 * onError and onDepositSuccess.
 */
package xy.ixbero.vvlive.android.ui.user

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import org.jetbrains.anko.AnkoContext
import retrofit2.HttpException
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.themedTextView
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.wxapi.WxAuthHelper
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.order.OrderContract2
import xy.ixbero.vvlive.android.ui.order.PayMethodPanel

abstract class AbsDepositFragment : PayMethodPanel(), View.OnClickListener,
    DepositContract.View {

    @BindView(R.id.amount_list)
    lateinit var amountList: RecyclerView

    @BindView(R.id.custom_amount)
    lateinit var customAmount: EditText

    @BindView(R.id.custom_unit)
    lateinit var customUnit: TextView

    @BindView(R.id.pay_list)
    lateinit var payList: RecyclerView

    @BindView(R.id.commit)
    lateinit var commit: Button

    /**
     * Stored in the same unit the custom field produces after multiplying by 100. Zero or less
     * means no amount has been chosen, and onClick then refuses to pay.
     */
    protected var selectedAmount = 0

    protected lateinit var amounts: List<DepositAmount>

    /**
     * Stays null until it is assigned elsewhere; item clicks do nothing while it is null.
     */
    protected var adapter: AmountAdapter? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * Must be set through setPresenter before the commit button is tapped, or onClick fails on the
     * uninitialized lateinit.
     */
    private lateinit var presenter: DepositContract.Presenter

    override fun setPresenter(presenter: DepositContract.Presenter) {
        this.presenter = presenter
    }

    protected open inner class AmountAdapter(context: Context, data: List<DepositAmount>) :
        BaseRecyclerAdapter<DepositAmount, AmountViewHolder>(context, data) {

        private var selectedPosition = RecyclerView.NO_POSITION

        /**
         * Redraws both the row that loses the highlight and the row that gains it. Passing the
         * current position does nothing, and NO_POSITION clears the highlight.
         */
        fun setSelectedPosition(position: Int) {
            if (selectedPosition != position) {
                val oldChecked = selectedPosition
                selectedPosition = position
                notifyItemChanged(oldChecked)
                notifyItemChanged(position)
            }
        }

        fun isPositionSelected(position: Int): Boolean {
            return selectedPosition == position
        }

        val selectedItem: DepositAmount?
            get() = getItem(selectedPosition)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AmountViewHolder {
            val ui = AnkoContext.create(context, parent, false)
            // Creates the row view in code, with the id R.id.text so that AmountViewHolder can
            // find its TextView.
            ui.themedTextView(R.style.Text_Title) {
                id = R.id.text
                backgroundResource = R.drawable.bg_deposit
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColorStateList(context, R.color.chk_text_color_primary_r))
            }
            return AmountViewHolder(ui.view)
        }

        override fun onBindViewHolder(holder: AmountViewHolder, position: Int) {
            val item = getItem(position)
            if (item != null) {
                holder.textView.text = item.amountText
                val view = holder.itemView
                // The selected state drives the background and the text color state list set in
                // onCreateViewHolder.
                view?.isSelected = isPositionSelected(position)
            }
        }
    }

    protected open inner class AmountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        val textView: TextView = ButterKnife.findById(itemView, R.id.text)

        override fun onClick(v: View?) {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val adapter = adapter ?: return
                // Clears the custom field first, so any watcher callback it triggers (which
                // deselects all rows and zeroes the amount) runs before the new row is selected
                // and cannot undo the selection.
                customAmount.setText("")
                onCustomAmountChanged(0)

                adapter.setSelectedPosition(position)
                val amount = adapter.selectedItem
                if (amount != null) {
                    // For example, a row whose amount is 1000 makes selectedAmount 1000.
                    selectAmount(amount.amount)
                }
            }
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    protected class ItemSpacingDecoration : RecyclerView.ItemDecoration() {

        /**
         * Items get a top gap of spacing and half of it on each side, so two neighbouring items
         * sit a full spacing apart.
         */
        private val spacing: Int = UiConfig.pageSize

        private val halfSpacing: Int = spacing / 2

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            outRect.top = spacing
            outRect.left = halfSpacing
            outRect.right = halfSpacing
        }
    }

    class DepositAmount(private val index: Int, val amount: Int) {

        /**
         * Formatted with formatYuan, while the commit label formats selectedAmount with formatFen.
         */
        val amountText: String
            get() = Money.formatYuan(amount)
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_deposit
    }

    override fun getRecyclerView(): RecyclerView {
        return payList
    }

    /**
     * Keeps selectedAmount and the commit label in step. Zero or less leaves the label without a
     * figure; otherwise the formatted amount is appended to it.
     */
    protected fun selectAmount(amount: Int) {
        selectedAmount = amount
        if (amount <= 0) {
            commit!!.text = "支付"
        } else {
            commit!!.text = "支付" + Money.formatFen(amount) + "元"
        }
    }

    override fun initData() {
        // Views are bound only when a root view exists, and the listeners below need those
        // bindings.
        val rootView = rootView ?: return
        ButterKnife.bind(this, rootView)

        commit!!.setOnClickListener(this)

        customAmount!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Typing drops any preset selection, so the custom value takes over.
                adapter?.setSelectedPosition(RecyclerView.NO_POSITION)
                val text = s.toString().trim()
                if (text.length == 0) {
                    selectAmount(0)
                    onCustomAmountChanged(selectedAmount)
                    return
                }
                // The number typed is multiplied by 100, so "25" becomes selectedAmount 2500.
                try {
                    val value = Integer.parseInt(text)
                    selectAmount(value * 100)
                } catch (e: Exception) {
                    // On a parse failure the non-digit characters are stripped and written back.
                    // That setText calls onTextChanged again with the cleaned text, and that
                    // second call sets the amount.
                    val sb = StringBuilder(text.length)
                    for (i in 0 until text.length) {
                        val c = text[i]
                        if (Character.isDigit(c) && c != '.') {
                            sb.append(c)
                        }
                    }
                    customAmount!!.setText(sb.toString())
                }

                onCustomAmountChanged(selectedAmount)
            }

            override fun afterTextChanged(s: Editable) {
                if (s.length > 0) {
                    // Caps input at 7 characters. setText fires the watcher again, and
                    // setSelection moves the cursor back to the end. At the cap, 9999999 × 100 =
                    // 999999900 still fits in an Int.
                    if (s.length > 7) {
                        customAmount!!.setText(s.subSequence(0, 7))
                        customAmount!!.setSelection(customAmount!!.text.length)
                    } else {
                        val last = s[s.length - 1]
                        // Only the last character is checked, which is the one most recently typed
                        // at the end of the field.
                        if (!Character.isDigit(last) || last == '.') {
                            customAmount!!.setText(s.subSequence(0, s.length - 1))
                            customAmount!!.setSelection(customAmount!!.text.length)
                        }
                    }
                }
            }
        })
    }

    /**
     * A hook that subclasses can override. It runs after each custom edit, and with 0 when a
     * preset row is tapped.
     */
    protected open fun onCustomAmountChanged(amount: Int) {}

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        // The pay list is set up before the subclass creates its presenter.
        setupRecyclerView()
        setupPresenter()
    }

    protected abstract fun setupPresenter()

    override fun createPayMethods(): MutableList<PayMethod> {
        val items = ArrayList<PayMethod>()
        items.add(
            PayMethod(
                1, R.mipmap.ic_zhifu_weixin
                , "微信"
            )
        )
        items.add(
            PayMethod(
                2, R.mipmap.ic_zhifu_zhifubao
                , "支付宝"
            )
        )
        items.add(
            PayMethod(
                4, R.mipmap.ic_zhifu_yue
                , "我的收益"
            )
        )
        return items
    }

    override fun onClick(v: View?) {
        if (v == commit) {
            // Checked first, so the pay method selection is never read without an amount.
            if (selectedAmount <= 0) {
                tip("请先选择要充值的金额")
                return
            }
            val payMethod = payAdapter.getSelectedItem()

            if (payMethod != null) {
                // pay method ids as used in createPayMethods
                when (payMethod.id) {
                    1 -> {
                        // In every branch the subclass hook runs before the presenter starts the
                        // payment.
                        onPayMethodSelected(payMethod.id)
                        presenter.payByWechat()
                    }
                    2 -> {
                        onPayMethodSelected(payMethod.id)
                        presenter.payByAlipay()
                    }
                    3 -> {
                        onPayMethodSelected(payMethod.id)
                        presenter.payByBalance()
                    }
                    4 -> {
                        onPayMethodSelected(payMethod.id)
                        presenter.payByIncome()
                    }
                    6 -> {
                        onPayMethodSelected(payMethod.id)
                        presenter.payByCharmTicket()
                    }
                }
            }
        }
    }

    protected open fun onPayMethodSelected(method: Int) {}

    override fun onLoadStart() {
        if (progressDialog == null) {
            // Created only once and then reused for every later payment attempt.
            progressDialog = ProgressDialog(context, 0, null, true, null)
        }
        val dialog = progressDialog
        if (dialog != null) {
            dialog.setMessage("支付中...")
            dialog.show()
        }
    }

    override fun onError(showUi: Boolean, throwable: Throwable?) {
        // The dialog is dismissed even when showUi is false, so a failed payment never leaves it
        // showing.
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        if (showUi) {
            // The exception types are tested in order and the first match picks the message. The
            // fallback text is used for a null throwable or any other type.
            if (throwable is OrderContract2.PayException) {
                tip("支付失败 " + throwable.detail)
            } else if (throwable is WxAuthHelper.WxAuthException) {
                tip(
                    "支付失败 " + throwable.payMessage + " "
                            + throwable.errCode
                )
            } else if (throwable is ApiException) {
                val code = throwable.error.errcode
                tip("支付失败, 请重试 (" + ErrorMessages.getPaymentMessage(code) + ")")
            } else if (throwable is HttpException) {
                tip(
                    "支付失败, 请重试 - " + throwable.message() + " "
                            + throwable.code()
                )
            } else if (throwable is xy.ixbero.vvlive.android.util.ErrorCodeException) {
                tip("支付失败, 请重试 - " + throwable.userMessage)
            } else {
                tip("支付失败, 请重试")
            }
        }
    }

    override fun onDepositSuccess(channel: Int) {
        tip("充值成功")
        val activity = activity
        // Goes back only when the host is a LifecycleActivity; otherwise the screen stays open
        // after the success tip.
        if (activity is LifecycleActivity) {
            activity.onNavigateBack()
        }
    }

    override val hostActivity: Activity?
        get() = activity

    /**
     * The presenter reads the amount through this property in the same units as selectedAmount,
     * for example 2500 for a typed "25".
     */
    override val depositAmount: Int
        get() = selectedAmount
}
