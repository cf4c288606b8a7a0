package xy.ixbero.vvlive.android

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import butterknife.BindView
import butterknife.ButterKnife
import dagger.android.AndroidInjection
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.support.HasSupportFragmentInjector
import ixbero.vvlive.android.view.NoDragPagerLayout
import javax.inject.Inject
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.vvlive.android.service.TalentSwitchHelper
import xy.ixbero.vvlive.android.ui.MainFragment
import xy.ixbero.vvlive.android.ui.MineFragment
import xy.ixbero.vvlive.android.ui.SquareFragment
import xy.ixbero.vvlive.android.ui.floating.FloatController
import xy.ixbero.vvlive.android.ui.flow.FlowingFragment

/**
 * The main screen: the tabs home, chat rooms, moments and mine (RoomEnterHelper.tabIndex*) over a
 * pager that keeps one page at a time. The Int extra "tabIndex" picks the tab, also when a running
 * instance is reused through CLEAR_TOP|SINGLE_TOP (onNewIntent); without it the tab stays.
 */
class MainActivity : LifecycleActivity(), HasSupportFragmentInjector, ViewTag {

    /**
     * Set by MainActivityInjector; RecommendListFragment can be injected only under this activity.
     */
    @Inject
    lateinit var dispatchInjector: DispatchingAndroidInjector<Fragment>

    @BindView(R.id.tabs)
    lateinit var tab: TabLayout

    @BindView(R.id.container)
    lateinit var container: NoDragPagerLayout

    /**
     * Read by MineFragment to show or hide the talent entries.
     */
    val sessionManager = TalentSwitchHelper()

    private lateinit var pagerAdapter: MainPagerAdapter

    /**
     * The floating bubble of the room the user is in, placed above the tabs while this screen is
     * in front.
     */
    private val floatController by lazy { FloatController(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate, which builds the pages that ask for the injector.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun initContent() {
        setContentView(R.layout.layout_main)
        ButterKnife.bind(this)

        pagerAdapter = MainPagerAdapter(supportFragmentManager)
        container.adapter = pagerAdapter
        for (title in pagerAdapter.titles) {
            tab.addTab(tab.newTab().setText(title))
        }
        tab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(selected: TabLayout.Tab) {
                container.setCurrentItem(selected.position)
            }

            override fun onTabUnselected(unselected: TabLayout.Tab) {}

            override fun onTabReselected(reselected: TabLayout.Tab) {}
        })
        container.setCurrentItem(0)
        showTab(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        showTab(intent)
    }

    /**
     * An index outside the tabs leaves the current tab in place.
     */
    private fun showTab(intent: Intent?) {
        val index = intent?.getIntExtra("tabIndex", -1) ?: -1
        if (index in 0 until pagerAdapter.count) {
            tab.getTabAt(index)?.select()
            container.setCurrentItem(index)
        }
    }

    override fun onResume() {
        super.onResume()
        floatController.start()
    }

    override fun onPause() {
        super.onPause()
        floatController.stop()
    }

    override fun supportFragmentInjector(): AndroidInjector<Fragment> {
        return dispatchInjector
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pages that implement AttachListener are told that their host is going away.
        if (launchAllowed) {
            for (fragment in pagerAdapter.fragments) {
                if (fragment is AttachListener) {
                    fragment.onHostDestroy(this)
                }
            }
        }
    }

    /**
     * The pages are created once per adapter, in the order of the tab indices, and getItem returns
     * those same instances.
     */
    private class MainPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        val fragments = arrayOf<Fragment>(MainFragment(), SquareFragment(), FlowingFragment(), MineFragment())
        val titles = arrayOf("首页", "聊天室", "动态", "我的")

        override fun getItem(position: Int) = fragments[position]
        override fun getCount() = fragments.size
        override fun getPageTitle(position: Int) = titles[position]
    }
}
