/*
 * Builds a toolbar holding a TabLayout above a ViewPager whose adapter serves a room list tab and
 * a nearby tab, each made once when the adapter is made. On resume it reads a pending Room from
 * ObjectCache and hands it to the room list tab, switching to that page first when needed. Both
 * this routing and the forwarding of host destruction go through pagerAdapter, so they do nothing
 * until initData has created it.
 */
package xy.ixbero.vvlive.android.ui

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import butterknife.BindView
import butterknife.ButterKnife
import org.jetbrains.anko.custom.customView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.viewPager
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.BaseActivity
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.ui.chating.RoomListPresenterImpl
import xy.ixbero.vvlive.android.ui.chating.RoomListContract
import xy.ixbero.vvlive.android.ui.chating.RoomListFragment

/**
 * Hosts the two tabs built by SquarePagerAdapter and passes onHostDestroy on to every tab fragment
 * that implements AttachListener.
 */
class SquareFragment : LazyFragment(), AttachListener {
    override fun getLayoutId(): Int {
        return R.layout.layout_square
    }

    @BindView(R.id.view_pager)
    lateinit var viewPager: ViewPager
    @BindView(R.id.tabLayout)
    lateinit var tabLayout: TabLayout
    @BindView(R.id.toolbar)
    lateinit var toolbar: Toolbar

    private var pagerAdapter: SquarePagerAdapter? = null

    /**
     * Each view is stored in its lateinit field as it is built; the pager gets an id because
     * FragmentPagerAdapter attaches its child fragments to the container by that id.
     */
    override fun createView(inflater: LayoutInflater, group: ViewGroup?): View =
            UI {
                verticalLayout {
                    toolbar = customView<Toolbar> {
                        navigationIcon = null
                        this@verticalLayout.gravity = Gravity.CENTER
                        tabLayout = customView<TabLayout> {}
                    }.lparams(matchParent, wrapContent)

                    viewPager = viewPager {
                        id = R.id.view_pager
                    }.lparams(matchParent, wrapContent)
                }
            }.view

    /**
     * Binding runs only when rootView exists; setupWithViewPager comes before the adapter, and the
     * tabs are filled from getPageTitle once the adapter is attached.
     */
    override fun initData() {
        rootView?.let { ButterKnife.bind(this, it) }
        (activity as BaseActivity).setSupportActionBar(toolbar)
        // Cleared after setSupportActionBar, which can put the activity title on the toolbar.
        toolbar.title = null

        tabLayout.setupWithViewPager(viewPager)
        pagerAdapter = SquarePagerAdapter(childFragmentManager)
        viewPager.adapter = pagerAdapter

    }

    /**
     * Anything stored under pendRoom that is not a Room, including nothing, is skipped; a room
     * whose status is 0 only gets a tip.
     */
    override fun onResume() {
        super.onResume()

        (ObjectCache.getInstance().get("pendRoom") as? Room)?.let { room ->
            if (room.status == 0) {
                tip("房间已关闭")
                return
            }

            pagerAdapter?.let {
                // Jumps to the first tab before handing over the room; the 200 ms delay lets the
                // pager switch (or attach a room list not yet added, as on a fresh tab) before the
                // room list handles the click, so it opens the room or asks a locked room's passcode.
                if (viewPager.currentItem != 0 || !it.fragments[0].isAdded) {
                    viewPager.currentItem = 0
                    viewPager.postDelayed({
                        val roomListFragment = it.fragments[0] as RoomListFragment
                        roomListFragment.onRoomClicked(room)
                    }, 200)
                } else {
                    // Already on the first tab with its fragment attached, so the room is handed
                    // over at once.
                    val roomListFragment = it.fragments[0] as RoomListFragment
                    roomListFragment.onRoomClicked(room)
                }
            }
        }
    }

    /**
     * Forwards the host's destruction to each tab fragment that implements AttachListener.
     */
    override fun onHostDestroy(activity: Activity?) {
        pagerAdapter?.let { pagerAdapter ->
            pagerAdapter.fragments.forEach {
                if (it is AttachListener) {
                    it.onHostDestroy(activity)
                }
            }
        }
    }

    /**
     * getItem returns the instances made here rather than new ones, so fragments[0] is the same
     * room list that onResume casts and calls; titles match fragments by index, so a new tab needs
     * both arrays extended.
     */
    class SquarePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        val fragments = arrayOf<Fragment>(RoomListFragment(), NearbyFragment())
        private val titles = arrayOf("聊天室", "附近")

        init {
            // Wires a presenter to the room list fragment as its view; whatever sits at index 0
            // must implement RoomListContract.RoomListView or this cast fails.
            RoomListPresenterImpl(fragments[0] as RoomListContract.RoomListView)
        }

        override fun getItem(position: Int) = fragments[position]
        override fun getCount() = fragments.size
        override fun getPageTitle(position: Int) = titles[position]
    }
}
