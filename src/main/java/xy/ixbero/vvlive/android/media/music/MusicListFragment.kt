/*
 * Shows a scrolling list of music entries with pull-to-refresh and load-more, and plays an entry
 * when it is tapped. onActivityReady builds MusicListComponent, injects this fragment and requests
 * the first load. The presenter, which must already be set through setPresenter, reports back
 * through onLoadStart, onError and showMusicList. showMusicList wires the adapter and RecyclerView
 * on the first result and afterwards appends or replaces items. A tap travels from MusicViewHolder
 * to playMusic, which creates one MusicPlayer on first use, records the item in playbackState and
 * starts playback; a long press opens an info dialog instead.
 */
package xy.ixbero.vvlive.android.media.music

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.base.adapter.OnItemClickListener
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.component.MusicListComponent
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.LoadMoreScrollListener
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.im.TimeFormatter
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout
import java.io.File

open class MusicListFragment : LazyFragment(), SwipeRefreshLayout.OnRefreshListener,
        AttachListener, MusicListContract.View2 {

    /**
     * Created on first access only, using the application context. playMusic caches the result in
     * player, so every tap reuses the same instance.
     */
    private val playerProvider: Lazy<MusicPlayer> = lazy { MusicPlayer(AppComponentHolder.appc.getContext()) }

    /**
     * Binds one row and turns taps into playMusic and long presses into showMusicInfo. It reaches
     * items through the outer fragment's adapter field.
     */
    protected inner class MusicViewHolder constructor(itemView: View)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener,
            View.OnLongClickListener, OnItemClickListener<MusicItem> {

        private val numberView: TextView = itemView.findViewById(R.id.number)

        private val nameView: TextView = itemView.findViewById(R.id.name)

        private val descView: TextView = itemView.findViewById(R.id.desc)

        private val durationView: TextView = itemView.findViewById(R.id.duration)

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(v: View?) {
            // -1 is RecyclerView.NO_POSITION, reported while the holder has no valid position, for
            // example during removal; such clicks are ignored.
            val position = adapterPosition
            if (position != -1) {
                val adapter = adapter
                if (adapter != null) {
                    val item = adapter!!.getItem(position)
                    item?.let {
                        playMusic(it, position, true)
                    }
                }
            }
        }

        override fun onLongClick(v: View?): Boolean {
            val position = adapterPosition
            if (position != -1) {
                val adapter = adapter
                if (adapter != null) {
                    val item = adapter!!.getItem(position)
                    item?.let {
                        showMusicInfo(it, position)
                        // Returning true consumes the long press; false, below, reports it
                        // unhandled when there is no position or item.
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Serves as the bind callback called from MusicAdapter.onBindViewHolder, not as a click
         * handler. It shows a 1-based number (position 3 shows "4") and "artist - album", with
         * duration narrowed to Int before formatting.
         */
        override fun onItemClick(item: MusicItem?, position: Int) {
            item ?: return
            numberView.text = (position + 1).toString()
            nameView.text = item.title
            descView.text = item.artist + " - " + item.album
            durationView.text = TimeFormatter.formatDuration(
                    item.duration.toInt())
        }
    }

    /**
     * lateinit, so onActivityReady, onRefresh or LoadMoreListener throw
     * UninitializedPropertyAccessException if setPresenter has not run first.
     */
    private lateinit var presenter: MusicListContract.Presenter

    override fun setPresenter(presenter: MusicListContract.Presenter) {
        this.presenter = presenter
    }

    /**
     * Filled by ButterKnife.bind in initData, and only when rootView was non-null there.
     */
    @BindView(R.id.refresh)
    lateinit var refresher: SwipeRefreshLoadingStateLayout

    @BindView(R.id.list)
    lateinit var list: RecyclerView

    /**
     * Stays null until the first showMusicList; onLoadStart and onError may pass it on as null.
     */
    protected var adapter: MusicAdapter? = null

    protected var player: MusicPlayer? = null

    /**
     * position is a val fixed at -1; playMusic updates uri and currentItem.
     */
    protected val playbackState: PlaybackState = PlaybackState(null, null, -1, false, false)

    class PlaybackState constructor(var uri: String?, var currentItem: MusicItem?,
                                    val position: Int, var playing: Boolean,
                                    var paused: Boolean) {

        // True when either a non-empty uri or a current item is recorded.
        fun hasMedia(): Boolean {
            return (!uri.isNullOrEmpty())
                    || currentItem != null
        }
    }

    /**
     * While a load is running, scroll callbacks are ignored so page loads do not overlap.
     * loadMusic(false) asks for more items, and pull-to-refresh sends true instead.
     */
    private inner class LoadMoreListener : LoadMoreScrollListener() {

        override fun onLoadMore(recyclerView: RecyclerView) {
            if (!presenter.isLoading()) {
                presenter.loadMusic(false)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_music_list
    }

    /**
     * If rootView is null, refresher and list stay uninitialized, and later use of them throws.
     */
    override fun initData() {
        val view = rootView
        if (view != null) {
            ButterKnife.bind(this, view)
            refresher.setColorSchemeResources(R.color.colorPrimary)
            refresher.setOnRefreshListener(this)
        }
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        val component = MusicListComponent.builder()
                .viewProvider(MusicViewWrapper(this))
                .appComponent(AppComponentHolder.appc)
                .build()
        component.inject(this)
        tip("音乐")
        presenter.loadMusic(true)
    }

    override fun onRefresh() {
        presenter.loadMusic(true)
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    override fun onError(failed: Boolean, error: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, failed, adapter)
    }

    /**
     * The first call builds the adapter, the layout manager and a single LoadMoreListener, using
     * items as the starting list whatever reload says. Later calls replace the items when reload
     * is true and append them otherwise.
     */
    override fun showMusicList(items: List<MusicItem>, reload: Boolean) {
        var ad = adapter
        if (ad == null) {
            // Throws if the fragment is not attached to a context when results arrive.
            val context = context!!
            ad = MusicAdapter(context, items)
            adapter = ad
            list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            list.adapter = ad
            list.addOnScrollListener(LoadMoreListener())
        } else {
            if (!reload) {
                ad.addItems(items)
            } else {
                ad.setItems(items)
            }
        }
    }

    open fun playMusic(item: MusicItem, position: Int, play: Boolean) {
        var player = player
        if (player == null) {
            player = playerProvider.value
            this.player = player
            // Runs once, when the player is first created, before its first prepare, so subclasses
            // can configure it there.
            onPlayerReady(player)
        }
        val uriString = Uri.fromFile(File(item.path)).toString()
        playbackState.uri = uriString
        playbackState.currentItem = item
        playbackState.position
        player.prepare(uriString, item)
        player.play()
    }

    open fun showMusicInfo(item: MusicItem, position: Int) {
        val builder = CustomDialog.Builder(context)
        builder.setTitle(item.title)
        builder.setMessage("\n" + "文件: " + item.path + " " + "\n")
        builder.setPositiveButton(R.string.dialog_btn_ok, null)
        builder.show()
    }

    protected open fun onPlayerReady(player: MusicPlayer) {}

    /**
     * Stops playback when the host activity is destroyed; this is skipped if no view was ever
     * created, and player?.stop() does nothing without a player.
     */
    override fun onHostDestroy(activity: Activity?) {
        if (rootView != null) {
            player?.stop()
        }
    }

    /**
     * Open so subclasses can supply another row layout or holder; attachToRoot is false because
     * RecyclerView adds the view itself.
     */
    open fun createItemViewHolder(inflater: LayoutInflater?, parent: ViewGroup?, viewType: Int)
            : RecyclerView.ViewHolder {
        val itemView = inflater!!.inflate(R.layout.item_music, parent, false)
        return MusicViewHolder(itemView)
    }

    inner class MusicAdapter constructor(context: Context, list: List<MusicItem>?)
        : BaseRecyclerAdapter<MusicItem, RecyclerView.ViewHolder>(context, list) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
                : RecyclerView.ViewHolder {
            return createItemViewHolder(inflater, parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position)
            if (item != null) {
                // Only holders implementing OnItemClickListener get data; the unchecked cast
                // assumes the type argument is MusicItem.
                if (holder is OnItemClickListener<*>) {
                    (holder as OnItemClickListener<MusicItem>).onItemClick(
                            item, position)
                }
            }
        }
    }
}
