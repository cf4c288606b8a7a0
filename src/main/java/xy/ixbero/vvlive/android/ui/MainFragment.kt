/*
 * Builds a tabbed pager whose first tab is a fixed recommendation list and whose other tabs come
 * from the service-type categories fetched from the API. The pages list is the single source of
 * tabs. onLazyLoad seeds it, creates the adapter and wires the TabLayout to the pager, and
 * loadTypes rewrites everything after the first entry. Each change is followed by refreshPages,
 * which hands the list back to the adapter and drops its cached fragments. A bus refresh event
 * refetches categories only while no category tabs exist yet.
 */
package xy.ixbero.vvlive.android.ui

import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.View
import butterknife.BindView
import butterknife.ButterKnife
import com.trello.rxlifecycle2.LifecycleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Category
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.talent.TalentListPresenterImpl
import xy.ixbero.vvlive.android.ui.talent.TypedTalentListFragment

class MainFragment : LazyFragment(), TabLayout.OnTabSelectedListener {

    private val api = AppComponentHolder.appc.getApi()

    @BindView(R.id.pager)
    lateinit var pager: ViewPager
    @BindView(R.id.pager_tab)
    lateinit var tabs: TabLayout
    @BindView(R.id.search)
    lateinit var search: View

    private val pages = ArrayList<TypeTab>(8)
    private lateinit var pagerAdapter: TypePagerAdapter

    override fun getLayoutId(): Int {
        return R.layout.layout_main_page
    }

    /**
     * Binding happens here, so pager, tabs and search can only be used after initData has run with
     * a non-null rootView.
     */
    override fun initData() {
        rootView?.let {
            ButterKnife.bind(this, it)

            tabs.addOnTabSelectedListener(this)

            search.setOnClickListener {
                startActivity(Intent(activity, SearchActivity::class.java))
            }
        }
    }

    /**
     * Uses the host activity's lifecycle transformer when the host is a LifecycleActivity, and
     * otherwise the fragment's own; the API and bus subscriptions below both go through it.
     */
    override fun <T> createConsumer(): LifecycleTransformer<T> =
            (activity as? LifecycleActivity)?.createConsumer() ?: super.createConsumer()

    /**
     * One tab: index is its position in pages, and id and type come from a category. The entry
     * with an empty id and a null type stands for the recommendation tab.
     */
    data class TypeTab(
            val index: Int,
            val id: String,
            val type: Category?
    ) {
        // Tabs without a category fall back to the fixed literal title.
        val name: String
            get() {
                return type?.name ?: "推荐"
            }
    }

    private class TypePagerAdapter(
            fm: FragmentManager
    ) : FragmentPagerAdapter(fm) {

        /**
         * Holds the same list instance that setTypes received, so count, titles and items follow
         * later changes to pages.
         */
        private var types: List<TypeTab>? = null
        /**
         * Caches created fragments by position, so repeated getItem calls reuse them until
         * setTypes clears the cache.
         */
        private val fragments = SparseArray<Fragment>(8)

        /**
         * Clearing the cache before notifying makes every position rebuild its fragment from the
         * new tab list.
         */
        fun setTypes(types: List<TypeTab>?) {
            this.types = types
            this.fragments.clear()
            this.notifyDataSetChanged()
        }

        override fun getItem(i: Int): Fragment {
            // With no list set, any position request fails; getCount reports 0 in that state.
            val types = this.types ?: throw RuntimeException("Wrong position $i")
            var fragment: Fragment? = null
            if (i >= 0) {
                fragment = fragments.get(i)
            }
            if (fragment == null) {
                fragment = createFragment(i, types[i])
                fragments.put(i, fragment)
            }
            return fragment
        }

        override fun getPageTitle(i: Int): CharSequence {
            return this.types?.get(i)?.name ?: ""
        }

        /**
         * Example: TypeTab(0, "", null) yields a RecommendListFragment, while TypeTab(2, id,
         * category) yields a TypedTalentListFragment carrying that category.
         */
        private fun createFragment(i: Int, tab: TypeTab): Fragment {
            val type = tab.type
            if (tab.id == "" || type == null) {
                return RecommendListFragment()
            } else {
                val fragment = TypedTalentListFragment()
                // The presenter is not stored here; the fragment is handed to its constructor.
                TalentListPresenterImpl(fragment)
                fragment.talentType = type
                return fragment
            }
        }

        override fun getCount(): Int {
            return types?.size ?: 0
        }

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        // Seeds the recommendation tab only once, so it keeps index 0 across repeated calls.
        if (pages.size == 0) {
            pages.add(TypeTab(0, "", null))
        }

        pagerAdapter = TypePagerAdapter(childFragmentManager)
        pager.adapter = pagerAdapter
        tabs.setupWithViewPager(pager)

        refreshPages()
        // The pager first shows only the recommendation tab; category tabs are appended when the
        // API responds.
        loadTypes()

        RxBus.instance.observeOfType(RecommendListFragment.RefreshEvent::class.java)
                .compose(createConsumer<RecommendListFragment.RefreshEvent>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    if (pages.size <= 1) {
                        // Refetches only while no category tabs are present, for example when the
                        // category list came back empty or has not arrived yet.
                        loadTypes()
                    }
                })
    }

    private fun refreshPages() {
        pagerAdapter.setTypes(pages)
    }

    private fun loadTypes() {
        this.api.getServiceTypes()
                .compose(createConsumer<List<Category>>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { types ->
                    while (pages.size > 1) {
                        // Trims back to the recommendation tab, so a repeated response replaces
                        // the categories instead of duplicating them.
                        pages.removeAt(pages.size - 1)
                    }
                    for (type in types) {
                        // Index is the list size before adding, so three categories get indices 1,
                        // 2 and 3 after the recommendation tab at 0.
                        pages.add(TypeTab(pages.size, type.id, type))
                    }
                    refreshPages()
                })
    }
}
