/*
 * Shows a summary of the user's services with three label rows and the user's income. A tap on the
 * talents row asks the host MyTalentsActivity, if that is the host, to show the talent list. A tap
 * on the order-count row opens the order list as the Liver role. Income is read once from the
 * cached user's wallet when the activity is created.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.ui.order.OrderListActivity
import xy.ixbero.vvlive.android.user.UserManager
import ixbero.vvlive.android.view.LabelLayout

class MyTalentOverviewFragment : LazyFragment(), View.OnClickListener {

    /**
     * Listeners can be set in initData because ButterKnife binding happens there first.
     */
    @BindView(R.id.talents) lateinit var talants: LabelLayout
    @BindView(R.id.server_count) lateinit var serverCount: LabelLayout
    @BindView(R.id.server_setting) lateinit var serverSetting: LabelLayout
    @BindView(R.id.income) lateinit var income: TextView

    override fun getLayoutId() = R.layout.layout_my_talent_over

    override fun initData() {
        val root = rootView
        if (root != null) {
            ButterKnife.bind(this, root)
            talants.setOnClickListener(this)
            serverSetting.setOnClickListener(this)
            serverCount.setOnClickListener(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("我的服务")
        loadIncome()
    }

    override fun onClick(v: View?) {
        if (v == talants) {
            (activity as? MyTalentsActivity)?.showListFragment()
        } else if (v == serverCount) {
            // OrderListActivity gets its role through ObjectCache under "userRole" rather than
            // through the Intent.
            ObjectCache.getInstance().put("userRole", Role.Liver)
            startActivity(Intent(activity, OrderListActivity::class.java))
        }
    }

    private fun loadIncome() {
        val user = UserManager.instance.user
        val wallet = user?.wallet
        // With no logged-in user or no wallet, the income text keeps its layout default.
        if (wallet != null) {
            // Income is held in fen. It is converted to Int, formatted by Money.formatFen and then
            // grouped by thousands.
            income.text = Money.addThousandsSeparators(Money.formatFen(wallet.income.toInt()))
        }
    }
}
