/*
 * Full-width carousel row for a talent: a ViewPager holds an optional video page followed by a
 * cover picture page. A page indicator is shown only when there is more than one page. The adapter
 * and its pages are created on the first bind and kept on the model, so later binds reuse the same
 * page objects. The model is also the click listener for both pages. A tap on the video preview
 * launches VideoPicker's preview, and a tap on the picture opens PreviewActivity with the URL the
 * picture page last loaded.
 */
package xy.ixbero.vvlive.android.ui.talent.epoxy

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.media.pick.VideoPicker
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.im.PreviewActivity
import ixbero.vvlive.android.view.CirclePageIndicator
import xy.ixbero.vvlive.android.view.pager.HolderPagerAdapter
import xy.ixbero.vvlive.android.view.pager.PageHolder

class TalentShowsModel(
        private val context: Context,
        val talent: ServiceItem
) : EpoxyModelWithHolder<TalentShowsModel.ShowsHolder>(), View.OnClickListener {

    /**
     * Assigned only while the adapter is being built; onClick reads its url.
     */
    private var pictureItem: ShowPictureItem? = null

    /**
     * Null until the first bind, then reused for every later bind of this model.
     */
    private var adapter: HolderPagerAdapter? = null

    override fun createNewHolder(): ShowsHolder {
        return ShowsHolder()
    }

    override fun bind(holder: ShowsHolder) {
        super.bind(holder)

        // Page order is the video page first, added only when the video is non-null and has a
        // non-empty url, then the picture page, which is always added. The count is therefore 1 or
        // 2.
        val adapter = this.adapter ?: run {
            val pages = ArrayList<PageHolder>(2)
            if (talent.video != null && talent.video!!.url.isNotEmpty()) {
                pages.add(ShowVideoItem())
            }
            pictureItem = ShowPictureItem()
            pages.add(pictureItem!!)

            val adapter = HolderPagerAdapter(context, pages)
            this.adapter = adapter
            adapter
        }

        holder.pager.adapter = adapter
        // Example: a talent without a video gets one page, so the indicator is GONE.
        holder.indicator.visibility = if (adapter.count > 1) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // The indicator is attached to the pager even while it is hidden.
        holder.indicator.setViewPager(holder.pager)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.preview -> {
                val video = talent.video
                // A null video, a null url or an empty url all fail the == true check, so nothing
                // is launched.
                if (video?.url?.isNotEmpty() == true) {
                    VideoPicker.instance.launchPreview(context,
                            video.preview, video.url, video.id)
                }
            }
            R.id.show -> {
                // url starts as "" and changes only when covers has an entry. With no covers, the
                // empty string is what gets passed on.
                pictureItem?.url?.let {
                    PreviewActivity.startOnlinePreview(v.context, it, false)
                }
            }
        }
    }

    override fun getDefaultLayout(): Int {
        return R.layout.inc_item_talent_shows
    }

    override fun getSpanSize(totalSpanSize: Int, position: Int, itemCount: Int): Int {
        return totalSpanSize
    }

    class ShowsHolder : EpoxyHolder() {
        lateinit var pager: ViewPager
        lateinit var indicator: CirclePageIndicator

        override fun bindView(itemView: View) {
            pager = itemView.findViewById<View>(R.id.pager) as ViewPager
            indicator = itemView.findViewById(R.id.indicator)

            // Full screen width, height at 80% of the width
            itemView.layoutParams?.let {
                it.width = UiConfig.deviceWidth
                it.height = Math.round(it.width * 0.8f)
                itemView.layoutParams = it
                itemView.requestLayout()
            }
        }
    }

    private inner class ShowPictureItem : PageHolder() {
        lateinit var show: ImageView
        var url: String? = ""
            private set

        override fun createView(group: ViewGroup): View {
            val view = LayoutInflater.from(context).inflate(R.layout.inc_item_talent_pic, group, false)
            show = view.findViewById(R.id.show)

            // Here the ImageView is sized, not the inflated root as in ShowVideoItem.
            show.layoutParams?.let {
                it.width = UiConfig.deviceWidth
                it.height = Math.round(it.width * 0.8f)
                show.layoutParams = it
                show.requestLayout()
            }

            show.setOnClickListener(this@TalentShowsModel)
            return view
        }

        override fun bind() {
            talent.covers?.let {
                if (!it.isEmpty()) {
                    // The first cover's preview is preferred unless it is null or empty. Example:
                    // preview "" with url "a.jpg" loads "a.jpg", and that value is also kept in
                    // url for taps.
                    val url = it[0].preview.takeIf { !it.isNullOrEmpty() }
                            ?: it[0].url
                    this.url = url
                    AppComponentHolder.appc.getGlideRequests().load(url)
                            .placeholder(R.drawable.ic_default_pic)
                            .centerCrop()
                            .into(show)
                }
            }
        }
    }

    private inner class ShowVideoItem : PageHolder() {

        lateinit var preview: ImageView

        override fun createView(group: ViewGroup): View {
            val view = LayoutInflater.from(context).inflate(R.layout.inc_item_talent_video, group, false)
            preview = view.findViewById(R.id.preview)

            view.layoutParams?.let {
                it.width = UiConfig.deviceWidth
                it.height = Math.round(it.width * 0.8f)
                view.layoutParams = it
                view.requestLayout()
            }

            preview.setOnClickListener(this@TalentShowsModel)
            return view
        }

        override fun bind() {
            // The first cover is chosen by the same rule as the picture page, and url stays null
            // when covers is null or empty.
            var url: String? = talent.covers?.takeIf { it.isNotEmpty() }?.let {
                it[0].preview.takeIf { !it.isNullOrEmpty() }
                        ?: it[0].url
            }
            // Without a cover image, use the video's own preview image
            if (url.isNullOrEmpty()) {
                val video = talent.video
                if (video != null) {
                    url = video.preview
                }
            }
            // Unlike the picture page, no placeholder is set for this load.
            AppComponentHolder.appc.getGlideRequests().load(url)
                    .centerCrop()
                    .into(preview)
        }
    }
}
