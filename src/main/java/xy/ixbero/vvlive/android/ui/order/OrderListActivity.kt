/*
 * Shows a three-tab pager of order lists, one OrderListFragment per tab, all sharing the same
 * role. onCreate reads the role from saved state first and falls back to ObjectCache. It keeps
 * Guest when neither gives a usable role. The role picks the screen title and is handed to every
 * fragment through the adapter.
 */
package xy.ixbero.vvlive.android.ui.order

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.app.applyStatusBarPadding
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.message.Role

class OrderListActivity : LifecycleActivity() {
    override fun initContent() {
        setContentView(R.layout.layout_order_list_pager)
        ButterKnife.bind(this)
    }

    private var userRole = Role.Guest

    @BindView(R.id.pager)
    lateinit var pager: ViewPager

    @BindView(R.id.pager_tab)
    lateinit var tabs: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarPadding()
        // Saved state wins over the cache. The safe cast yields null when neither source holds a
        // Role, for example after a lookup miss.
        val role = (savedInstanceState?.getSerializable("userRole") ?: ObjectCache.getInstance().get("userRole")) as? Role
        // Role.None counts as no role, so the Guest default stays in that case.
        if (role != null && role != Role.None) {
            userRole = role
        }
        if (userRole == Role.Guest) {
            title = "订单中心"
        } else {
            title = "接单记录"
        }
        pager.adapter = OrderPagerAdapter(supportFragmentManager, userRole)
        // setupWithViewPager labels the tabs from the adapter's getPageTitle, so titles and
        // fragments must stay in the same order.
        tabs.setupWithViewPager(pager)
    }

    // The cache hands the role over once, so a recreated screen keeps it in its saved state.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("userRole", userRole)
    }

    private class OrderPagerAdapter(fm: FragmentManager, private val role: Role)
        : FragmentPagerAdapter(fm) {
        /**
         * Titles line up with fragments by index. The first fragment never calls setPage, so it
         * keeps its default page of 0; the others get 1 and 2.
         */
        private val titles = arrayOf("全部", "未完成", "已结束")
        private val fragments = ArrayList<OrderListFragment>(3)

        init {
            fragments.add(OrderListFragment().also {
                it.role = role
            })
            fragments.add(OrderListFragment().also {
                it.setPage(1)
                it.role = role
            })
            fragments.add(OrderListFragment().also {
                it.setPage(2)
                it.role = role
            })
        }

        /**
         * The three fragments are built once in init, and getItem always returns those same
         * instances rather than fresh ones.
         */
        override fun getItem(position: Int): Fragment = fragments[position]

        override fun getCount(): Int = fragments.size

        override fun getPageTitle(position: Int): CharSequence? = titles[position]
    }
}
