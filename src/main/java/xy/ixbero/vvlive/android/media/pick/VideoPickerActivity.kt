/*
 * Shows a two-column grid of video thumbnails supplied by an injected presenter, and opens a
 * preview screen for the video the user taps. onCreate builds the component, which injects the
 * presenter through setPresenter, and then starts the presenter. The presenter reports back
 * through onVideosLoaded: the first call builds the adapter, grid layout, span lookup and spacing
 * decoration, and later calls only replace the items. The adapter delegates to createItemHolder
 * and bindItem, which share the cell size stored in each holder. A tap passes the chosen item on
 * through ObjectCache under "videoItem".
 */
package xy.ixbero.vvlive.android.media.pick

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import javax.inject.Inject
import org.jetbrains.anko.intentFor
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.component.VideoPickerComponent
import xy.ixbero.vvlive.android.di.provider.VideoPickerModule
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.im.TimeFormatter

class VideoPickerActivity : LifecycleActivity(), VideoPickerTypes.VideoListCallback {

    override fun getContext(): Context {
        return this
    }

    @BindView(R.id.list)
    lateinit var list: RecyclerView

    /**
     * Assigned only by injection; because it is lateinit, onCreate must inject before calling
     * start().
     */
    private lateinit var presenter: VideoPickerTypes.ResultCallback

    @Inject
    override fun setPresenter(presenter: VideoPickerTypes.ResultCallback) {
        this.presenter = presenter
    }

    /**
     * Stays null until the first onVideosLoaded call; bindItem and createItemHolder use !! because
     * the list only calls them after this adapter is attached.
     */
    private var adapter: VideoPickerAdapter? = null

    override fun initContent() {
        setContentView(R.layout.layout_pick_video)
        // bind must come after setContentView so @BindView can find R.id.list in the inflated
        // layout.
        ButterKnife.bind(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = "视频"

        // Injection has to come before presenter.start() below, or the lateinit presenter is still
        // unset.
        VideoPickerComponent.builder()
                .initialize(AppComponentHolder.appc)
                .module(VideoPickerModule(this))
                .build().inject(this)

        presenter.start()
        presenter.onFinished(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is paired with presenter.start() in onCreate.
        presenter.stop()
    }

    override fun onError(failed: Boolean, error: Throwable?) {
    }

    override fun onLoadStart() {
    }

    private class GridSpanLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return 1
        }

        // Two columns: even positions go left, odd positions go right.
        override fun getSpanIndex(position: Int, spanCount: Int): Int {
            // Example: position 5 gives 5 and 1 = 1, the right column. spanCount is ignored, so
            // this assumes exactly two columns.
            return position and 0x01
        }
    }

    /**
     * Gives each cell the full spacing on its outer edge and half on its inner edge, so the two
     * halves meet in a full gap in the middle. Every cell also gets a top gap.
     */
    private class GridSpacingDecoration : RecyclerView.ItemDecoration() {

        private val spacing = UiConfig.pageSize
        private val halfSpacing = spacing / 2

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // If the layout manager is not a GridLayoutManager, no offsets are set.
            val glm = parent.layoutManager as? GridLayoutManager
            val lookup = glm?.spanSizeLookup
            if (glm != null && lookup != null) {
                when (lookup.getSpanIndex(parent.getChildAdapterPosition(view), glm.spanCount)) {
                    0 -> {
                        outRect.left = spacing
                        outRect.right = halfSpacing
                    }
                    1 -> {
                        outRect.left = halfSpacing
                        outRect.right = spacing
                    }
                }
                outRect.top = spacing
            }
        }
    }

    private fun bindItem(holder: VideoViewHolder, position: Int) {
        // When getItem returns null, nothing is rebound and the holder keeps its previous content.
        val item = adapter!!.getItem(position)
        item?.let {
            AppComponentHolder.appc.getGlideRequests()
                    .load(it.path)
                    .override(holder.size.x, holder.size.y)
                    .fitCenter()
                    .into(holder.preview)
            holder.duration.text = TimeFormatter.formatDuration(item.sourceType)
        }
    }

    private fun createItemHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val itemView = adapter!!.inflater.inflate(R.layout.item_video_picker, parent, false)
        val holder = VideoViewHolder(itemView)

        // Square cells: screen width minus the outer and middle spacing, split into two columns.
        val pageSize = UiConfig.pageSize
        itemView.layoutParams?.let {
            // Example: deviceWidth 1080 and pageSize 30 give (1080 - 90) / 2 = 495 px per side.
            // The three spacings are left, middle (two halves) and right, matching
            // GridSpacingDecoration.
            val width = (UiConfig.deviceWidth - pageSize * 3) / 2
            holder.size.x = width
            holder.size.y = width
            it.width = holder.size.x
            it.height = holder.size.y
            itemView.layoutParams = it
            itemView.requestLayout()
        }

        // The preview gets the same size, so the Glide override and the view agree.
        holder.preview.layoutParams?.let {
            it.width = holder.size.x
            it.height = holder.size.y
            holder.preview.layoutParams = it
            holder.preview.requestLayout()
        }

        itemView?.setOnClickListener(holder)
        return holder
    }

    private inner class VideoViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val preview: ImageView = itemView.findViewById(R.id.preview) as ImageView
        val duration: TextView = itemView.findViewById(R.id.duration) as TextView
        val size: Point = Point()

        override fun onClick(view: View) {
            val pos = adapterPosition
            // Ignores taps on a holder whose item has been removed or not yet laid out.
            if (pos == RecyclerView.NO_POSITION) {
                return
            }
            val item = adapter?.getItem(pos)
            if (item != null) {
                // The item goes through the shared cache instead of intent extras, under a key the
                // preview screen must use too.
                ObjectCache.getInstance().put("videoItem", item)
                startActivity(intentFor<VideoPreviewActivity>())
            }
        }
    }

    private inner class VideoPickerAdapter(context: Context, items: List<VideoPickerTypes.VideoItem>) :
            BaseRecyclerAdapter<VideoPickerTypes.VideoItem, RecyclerView.ViewHolder>(context, items) {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // createItemHolder only ever creates VideoViewHolder instances, so this cast holds.
            holder as VideoViewHolder
            bindItem(holder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createItemHolder(parent, viewType)
        }

    }

    override fun onVideosLoaded(ret: Boolean, data: List<VideoPickerTypes.VideoItem>) {
        // Setup happens only once. Later results just swap the data, because adding the decoration
        // again would stack the spacing.
        if (adapter == null) {
            val dataAdapter = VideoPickerAdapter(this, data)
            val manager = GridLayoutManager(this, 2)
            manager.spanSizeLookup = GridSpanLookup()
            list.layoutManager = manager
            list.adapter = dataAdapter
            list.addItemDecoration(GridSpacingDecoration())
            adapter = dataAdapter
        } else {
            adapter?.setItems(data)
        }
    }

    override fun close() {
        finish()
    }
}
