/*
 * Shows four wallet cards: balance, income, diamonds and charm. Each card has a holder that
 * formats one amount from the current user's wallet and routes the card's two buttons. The user
 * held in my is first taken from UserManager's cached user, if there is one. It is then replaced
 * by a refreshUser fetch, and again after every UserInfoChangedEvent. Each assignment is followed
 * by refreshHolders, so all four cards redraw together. The holders are built in initData, and
 * refreshHolders depends on them already existing.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import io.reactivex.android.schedulers.AndroidSchedulers

import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model.UserInfoChangedEvent
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.ui.order.ParticularListActivity
import xy.ixbero.vvlive.android.ui.user.drawmoney.DrawingActivity
import xy.ixbero.vvlive.android.user.UserManager

class MyWalletFragment : LazyFragment() {
    @BindView(R.id.my_balance) lateinit var balanceCard: View
    @BindView(R.id.my_income) lateinit var incomeCard: View
    @BindView(R.id.my_diamond) lateinit var diamonCard: View
    @BindView(R.id.my_charm) lateinit var charmCard: View
    private lateinit var balanceHolder: CardHolder
    private lateinit var incomeHolder: CardHolder
    private lateinit var diamonHolder: CardHolder
    private lateinit var charmHolder: CardHolder
    /**
     * Holder bind and click code reads this field, so it must be assigned before any holder uses
     * it.
     */
    private lateinit var my: User

    override fun getLayoutId() = R.layout.layout_my_wallet

    override fun initData() {
        // If rootView is null, nothing is bound and the holders stay unassigned.
        rootView?.run {
            ButterKnife.bind(this@MyWalletFragment, this)

            // Holders need the card views just bound by ButterKnife, so they must be built after
            // the bind call.
            balanceHolder = BalanceHolder(balanceCard)
            incomeHolder = IncomeHolder(incomeCard)
            diamonHolder = DiamondHolder(diamonCard)
            charmHolder = CharmHolder(charmCard)
        }
    }

    private fun refreshHolders() {
        balanceHolder.bind()
        incomeHolder.bind()
        diamonHolder.bind()
        charmHolder.bind()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setTitle("我的钱包")

        // Drawing the cached user first means the cards are filled before the network refresh
        // returns.
        UserManager.instance.user?.run {
            this@MyWalletFragment.my = this
            refreshHolders()
        }
        loadUser()

        // The subscription is tied to the fragment lifecycle, and each event starts a fresh fetch
        // rather than reading the event's contents.
        RxBus.instance.observeOfType(UserInfoChangedEvent::class.java)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    loadUser()
                }
    }

    private fun loadUser() {
        UserManager.instance.refreshUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    // The user is assigned on the main thread so the redraw that follows touches
                    // views on the UI thread.
                    this@MyWalletFragment.my = it
                    refreshHolders()
                }
    }

    /**
     * Every card layout must contain the yuan, deposit and particular ids. The holder registers
     * itself as the listener on both buttons, and each subclass tells them apart by identity in
     * onClick.
     */
    private abstract inner class CardHolder(itemView: View) : View.OnClickListener {
        val amountView: TextView
        val depositButton: Button
        val particularButton: View

        init {
            amountView = ButterKnife.findById(itemView, R.id.yuan)
            depositButton = ButterKnife.findById(itemView, R.id.deposit)
            particularButton = ButterKnife.findById(itemView, R.id.particular)
            depositButton.setOnClickListener(this)
            particularButton.setOnClickListener(this)
        }

        abstract fun bind()
    }

    private inner class BalanceHolder(itemView: View) : CardHolder(itemView) {

        override fun bind() {
            // When wallet is null, the amount text is left as it was.
            my.wallet?.run {
                // The balance is converted to Int and passed through formatFen before thousands
                // separators are added.
                amountView.text = with(Money) { addThousandsSeparators(formatFen(balance.toInt())) }
            }
        }

        override fun onClick(v: View?) {
            when (v) {
                // If the host activity is not a WalletActivity, the tap does nothing.
                depositButton -> (activity as? WalletActivity)?.showDeposit()
                // The accountType extra tells the detail screen which card opened it: 0 balance, 1
                // income, 2 diamonds, 3 charm.
                particularButton -> startActivity(Intent(activity, ParticularListActivity::class.java).apply { putExtra("accountType", 0) })
            }
        }
    }

    private inner class IncomeHolder(itemView: View) : CardHolder(itemView) {

        override fun bind() {

            my.wallet?.run {
                amountView.text = with(Money) { addThousandsSeparators(formatFen(income.toInt())) }
            }
        }

        override fun onClick(v: View?) {
            when (v) {
                // A realManVerify of 1 opens the withdrawal screen and 2 shows a pending-review
                // tip. Any other value shows a tip and opens PersonVerifyActivity.
                depositButton -> when {
                    my.realManVerify == 1 ->     startActivity(Intent(activity, DrawingActivity::class.java).apply {
                        putExtra("accountType", 1)
                    })
                    my.realManVerify == 2 -> tip("实名信息正在审核中，请稍候")
                    else -> {
                        tip("提现需要实名认证")
                        startActivity(Intent(activity, PersonVerifyActivity::class.java))
                    }
                }
                particularButton -> startActivity(Intent(activity, ParticularListActivity::class.java).apply {
                    putExtra("accountType", 1)
                })
            }
        }
    }

    private inner class DiamondHolder(itemView: View) : CardHolder(itemView) {

        override fun bind() {

            my.wallet?.run {
                // Diamonds are shown as a raw integer with separators, skipping the formatFen step
                // used for balance and income.
                amountView.text = with(Money) { addThousandsSeparators(diamonds.toString()) }
            }
        }

        override fun onClick(v: View?) {
            when (v) {
                depositButton -> (activity as? WalletActivity)?.showDiamondDeposit()
                particularButton -> startActivity(Intent(activity, ParticularListActivity::class.java).apply {
                    putExtra("accountType", 2)
                })
            }
        }
    }

    private inner class CharmHolder(itemView: View) : CardHolder(itemView) {

        override fun bind() {

            my.wallet?.run {
                amountView.text = with(Money) { addThousandsSeparators(charmTicket.toString()) }
            }
        }

        /**
         * Applies the same verification gate as the income card, but both buttons carry
         * accountType 3.
         */
        override fun onClick(v: View?) {
            when (v) {
                depositButton -> when {
                    my.realManVerify == 1 -> startActivity(Intent(activity, DrawingActivity::class.java).apply {
                        putExtra("accountType", 3)
                    })
                    my.realManVerify == 2 -> tip("实名信息正在审核中，请稍候")
                    else -> {
                        tip("提现需要实名认证")
                        startActivity(Intent(activity, PersonVerifyActivity::class.java))
                    }
                }
                particularButton -> startActivity(Intent(activity, ParticularListActivity::class.java).apply {
                    putExtra("accountType", 3)
                })
            }
        }
    }
}
