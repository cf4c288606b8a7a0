/*
 * Shows three guide images in an auto-scrolling RecyclerView gallery with a circle page indicator.
 * On the last page it swaps the indicator for an enter button, which opens MainActivity and closes
 * the host. initData binds the views and the button, and onActivityCreated builds the gallery with
 * this fragment as its callback. Through that callback the gallery calls back into
 * createViewHolder, bindViewHolder and onPageSelected. onActivityCreated uses list and indicator,
 * so the binding in initData must have happened first.
 */
package xy.ixbero.vvlive.android.ui

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.transition.TransitionManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import butterknife.BindView
import butterknife.ButterKnife
import org.jetbrains.anko.imageResource
import ixbero.vvlive.android.view.AutoScrollGallery
import ixbero.vvlive.android.view.CirclePageIndicator
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.vvlive.android.R

class GuidePagedFragment : LazyFragment(), AutoScrollGallery.GalleryCallback {

    override fun getLayoutId() = R.layout.layout_guide

    @BindView(R.id.go)
    lateinit var enter: Button
    @BindView(R.id.indicator)
    lateinit var indicator: CirclePageIndicator
    @BindView(R.id.list)
    lateinit var list: RecyclerView
    @BindView(R.id.container)
    lateinit var panel: ViewGroup

    override fun initData() {
        // The views are bound only when rootView is non-null, so none of the lateinit views below
        // are set otherwise.
        rootView?.let {
            ButterKnife.bind(this, it)
            enter.setOnClickListener {
                (activity as? GuideActivity)?.openMainActivity()
                activity?.finish()
            }
        }
    }

    private lateinit var gallery: AutoScrollGallery<PageItem>

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        gallery = AutoScrollGallery(list)
        // The callback is set before initAdapter, so the adapter's holder creation and binding
        // already go through this fragment.
        gallery.callback = this
        val hotFlimArray = listOf(
                PageItem(R.mipmap.aa),
                PageItem(R.mipmap.bb),
                PageItem(R.mipmap.cc)
        )
        gallery.initAdapter(context!!, hotFlimArray)
        // The indicator gets 3 dots, one per item, which is why page index 2 is treated as the
        // last page.
        indicator.itemCount = hotFlimArray.size
    }

    override fun createViewHolder(
            inflater: LayoutInflater,
            parent: ViewGroup,
            viewType: Int
    ): RecyclerView.ViewHolder? {
        val itemView = inflater.inflate(R.layout.item_guide, parent, false)
        return PageHolder(itemView)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder, dataIndex: Int, item: Any) {
        // Holders or items of other types are skipped, which leaves the view unchanged.
        if (holder !is PageHolder || item !is PageItem) return
        holder.pictureView.imageResource = item.imageRes
    }

    override fun onPageSelected(position: Int) {
        indicator.setCurrentItem(position)
        // the last guide page shows the enter button instead of the indicator
        if (position == 2) {
            TransitionManager.beginDelayedTransition(panel)
            enter.visibility = View.VISIBLE
            indicator.visibility = View.GONE
        } else {
            // The transition runs only when the enter button was showing. For example, moving from
            // page 2 to 1 animates the swap, but moving from page 0 to 1 changes nothing visible
            // and does not animate.
            if (enter.visibility != View.GONE) {
                TransitionManager.beginDelayedTransition(panel)
            }
            enter.visibility = View.GONE
            indicator.visibility = View.VISIBLE
        }
    }

    private class PageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pictureView: ImageView = ButterKnife.findById(itemView, R.id.picture)
    }

    private class PageItem(@DrawableRes val imageRes: Int)
}
