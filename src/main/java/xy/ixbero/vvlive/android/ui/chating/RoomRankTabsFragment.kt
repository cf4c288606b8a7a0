/*
 * Hosts three lazily loaded ranking pages, two modes of the contribution list and the online-user
 * list, in a ViewPager under a rounded strip of tab buttons built in code with Anko. Each button's
 * tag holds its page index, which drives sync in both directions: a click moves the pager to the
 * tag's page, and a page change selects the button whose tag matches. initData finds the pager in
 * the built view and calls perform to move the tab strip below the chat room's content top.
 * onActivityCreated attaches the adapter that serves the fixed fragment array.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import butterknife.ButterKnife
import com.base.ui.util.DensityUtil
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.applyRecursively
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.support.v4.viewPager
import org.jetbrains.anko.verticalLayout
import xy.ixbero.android.base.app.Actionable
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ui.UiConfig

class RoomRankTabsFragment : LazyFragment(), Actionable {

    /**
     * Page order must match the button tags 0, 1 and 2; the second page is the same fragment type
     * switched out of contribution mode.
     */
    private val fragments: Array<LazyFragment> = arrayOf(
            RoomContributionFragment(),
            RoomContributionFragment().apply { setContributionMode(false) },
            RoomOnlineUsersFragment())
    lateinit var viewPager: ViewPager
    private lateinit var adapter: TabsPagerAdapter

    /**
     * No layout resource is used; createView builds the hierarchy programmatically instead.
     */
    override fun getLayoutId() = 0

    override fun initData() {
        val root = rootView
        // Without a root view the pager stays unassigned, and later lateinit access would throw.
        if (root != null) {
            viewPager = ButterKnife.findById(root, R.id.view_pager)
            perform()
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View
    = TabsUi().createView(AnkoContextImpl(context!!, this, false))

    class TabsUi {
        fun createView(ui: AnkoContext<RoomRankTabsFragment>): View {

            // Filled by applyRecursively while the tab row is built, which happens before the
            // viewPager block runs, so the listeners below see all three buttons.
            val buttons = ArrayList<Button>(3)

            return with(ui) {
                verticalLayout {
                    padding = dip(0)
                    linearLayout {
                        id = R.id.tabs
                        backgroundDrawable = GradientDrawable().apply {
                            cornerRadius = DensityUtil.dp(24).toFloat()
                            setColor(0x1AFFFFFF)
                        }
                        button("财富榜") {
                            isSelected = true
                            tag = 0
                        }.lparams(width = 0, height = matchParent) { weight = 1f }
                        button("魅力榜") {
                            tag = 1
                        }.lparams(width = 0, height = matchParent) { weight = 1f }
                        button("在线") {
                            tag = 2
                        }.lparams(width = 0, height = matchParent) { weight = 1f }
                    }.lparams(width = matchParent, height = DensityUtil.dp(36)) {
                        topMargin = DensityUtil.dp(12)
                        horizontalMargin = UiConfig.cacheSize
                    }.applyRecursively {
                        // Style each tab button and collect it for selection and click handling
                        if (it is Button) {
                            it.setBackgroundResource(R.drawable.bg_tab_button)
                            it.setTextColor(ResourcesCompat.getColorStateList(resources, R.color.tab_text_color, context.theme))
                            it.textSize = 14f
                            it.gravity = Gravity.CENTER
                            buttons.add(it)
                        }
                    }
                    viewPager {
                        id = R.id.view_pager
                        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                            override fun onPageScrollStateChanged(state: Int) {}

                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                            override fun onPageSelected(position: Int) {
                                for (button in buttons) {
                                    // Every tag was stored as an Int in the button blocks, so the
                                    // cast holds for each button here.
                                    button.isSelected = (button.tag as Int) == position
                                }
                            }
                        })
                        buttons.forEach {
                            it.setOnClickListener {
                                val position = it.tag as Int
                                setCurrentItem(position, true)
                            }
                        }
                    }.lparams { weight = 1f }
                }
            }
        }
    }

    /**
     * Serves pages straight from the passed array, so page count and order follow it exactly.
     */
    class TabsPagerAdapter(private val fragments: Array<LazyFragment>, fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount() = fragments.size

        override fun getItem(position: Int): Fragment = fragments[position]
    }

    override fun perform() {
        rootView?.apply {
            val tabs: View = findViewById(R.id.tabs)
            // Replaces the top margin set in TabsUi with the activity's content top when hosted by
            // ChatRoomActivity. Elvis binds looser than +, so the fallback is the sum of both
            // UiConfig values.
            tabs.layoutParams = (tabs.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = (activity as? ChatRoomActivity)?.getContentTop()
                        ?: UiConfig.cacheSize + UiConfig.defaultAvatarSize
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The child fragment manager keeps the pages owned by this fragment; viewPager must
        // already be assigned at this point.
        adapter = TabsPagerAdapter(fragments, childFragmentManager)
        viewPager.adapter = adapter
    }

    companion object {
        const val TAG = "roomExt"

        /**
         * Readable from anywhere but assignable only inside this class.
         */
        var currentTab = "Online"
            private set
    }
}
