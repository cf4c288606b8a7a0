/*
 * Shows two lists, follows and fans, as swipeable pages whose tabs sit in the toolbar. The pager
 * adapter builds both fragments once and always returns those same instances. When the activity is
 * destroyed, each fragment that implements AttachListener is told through onHostDestroy.
 */
package xy.ixbero.vvlive.android.ui.user

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.jetbrains.anko.matchParent
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.InjectableActivity
import xy.ixbero.android.base.app.applyStatusBarPadding
import xy.ixbero.vvlive.android.R

class FollowerListActivity : InjectableActivity() {

    @Override
    override fun initContent() : Unit {
    }

    private lateinit var viewPager: ViewPager

    private lateinit var tabLayout: TabLayout

    private lateinit var adapter: FollowerPagerAdapter

    @Override
    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarPadding()
        viewPager = ViewPager(this).apply{
            // FragmentPagerAdapter needs its container to have an id in order to find and restore
            // its fragments.
            setId(R.id.pager)}
        setContentView(viewPager, ViewGroup.LayoutParams(matchParent, matchParent))

        // Tabs are added only if the layout has a toolbar; without one the pager still works but
        // has no tabs.
        val actionBar = findViewById(R.id.action_bar) as Toolbar?
        if (actionBar != null) {
            tabLayout = LayoutInflater.from(actionBar.getContext())
                .inflate(R.layout.inc_text_tabs, actionBar as ViewGroup, false) as TabLayout
            actionBar.addView(tabLayout as View?)
            tabLayout.setupWithViewPager(viewPager)
            actionBar.setTitle(null as CharSequence?)
        }

        // Clears the activity title so that only the tabs show in the toolbar.
        setTitle("")

        adapter = FollowerPagerAdapter(getSupportFragmentManager())
        viewPager.setAdapter(adapter)
    }

    @Override
    override fun onDestroy() : Unit {
        super.onDestroy()

        // adapter is assigned in onCreate, so it exists by the time the activity is destroyed.
        for (fragment in adapter.fragments) {
            when (fragment) {
                is AttachListener -> fragment.onHostDestroy(this)
                else -> null
            }
        }
    }

    private class FollowerPagerAdapter : FragmentPagerAdapter {
        constructor(fm: FragmentManager) : super(fm)

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        /**
         * Created together with the adapter, with titles matched by index.
         */
        val fragments = arrayOf<Fragment>(FollowListFragment(), FansListFragment())

        private val titles = arrayOf<String>("我的关注", "我的粉丝")
    }
}
