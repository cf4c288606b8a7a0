/*
 * Shows the talents of one category in a swipe-to-refresh list whose data comes from a presenter
 * passed in through setPresenter. The presenter receives the category in onActivityReady. The
 * first load starts in onLazyLoad, a swipe reloads, and scrolling loads more unless a request is
 * already running. The first showTalents call builds the adapter, and later calls either append or
 * replace items. Each row's holder plays the talent's voice clip and records the playing row in
 * the adapter, stopping the previous clip before it starts a new one.
 */
package xy.ixbero.vvlive.android.ui.talent

import com.base.ui.util.DensityUtil
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.dip
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Category
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer
import xy.ixbero.vvlive.android.ui.LoadMoreScrollListener
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.UiConfig
import ixbero.vvlive.android.view.MaskImageView
import ixbero.vvlive.android.view.UserBadgesView
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class TypedTalentListFragment : LazyFragment(), SwipeRefreshLayout.OnRefreshListener, TalentListContract2.TalentListView {

    /**
     * Must be assigned before the lifecycle callbacks run, because onActivityReady, onLazyLoad,
     * onRefresh and load-more all read it.
     */
    lateinit var talentType: Category

    private lateinit var presenter: TalentListContract2.TalentListPresenter

    override fun setPresenter(presenter: TalentListContract2.TalentListPresenter) {
        this.presenter = presenter;
    }

    @BindView(R.id.list)
    lateinit var list: RecyclerView
    @BindView(R.id.refresh)
    lateinit var refresher: SwipeRefreshLoadingStateLayout

    override fun getLayoutId(): Int {
        return R.layout.layout_talent_list
    }

    override fun initData() {
        // Binding runs only when rootView exists, and the lateinit views used by later callbacks
        // are set only here.
        rootView?.let {
            ButterKnife.bind(this, it)
            refresher.setColorSchemeResources(R.color.colorPrimary)
            refresher.setOnRefreshListener(this)
        }
    }

    override fun onRefresh() {
        StatTracker.trackServiceListReload(talentType.id)
        presenter.loadTalents(true)
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        presenter.setFilter(talentType)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Shows the spinner for the first load, because this load is started by the lazy-load
        // callback rather than by a swipe.
        refresher.isRefreshing = true
        StatTracker.trackServiceListLoad(talentType.id)
        presenter.loadTalents(true)
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    override fun onError(fail: Boolean, error: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, fail, adapter)
    }

    private inner class ScrollLoadListener : LoadMoreScrollListener() {
        override fun onLoadMore(recyclerView: RecyclerView) {
            // Skipped while a request is running, so repeated scroll events do not start
            // overlapping page loads.
            if (!presenter.isLoading) {
                StatTracker.trackServiceListLoadMore(talentType.id)
                presenter.loadTalents(false)
            }
        }

    }

    private var adapter: TalentAdapter? = null

    override fun showTalents(talents: List<ServiceItem>, fresh: Boolean) {
        // The first result creates the adapter and attaches the layout manager, spacing and
        // load-more listener once. If the fragment has no context, the method returns and that
        // page is dropped.
        var a = adapter
        if (a == null) {
            val ctx = context ?: return
            val newAdapter = TalentAdapter(ctx, talents)
            list.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
            list.adapter = newAdapter
            list.addItemDecoration(SpacingDecoration())
            list.addOnScrollListener(ScrollLoadListener())
            adapter = newAdapter
        } else {
            if (!fresh) {
                a.addItems(talents)
            } else {
                // Positions in the replacement list no longer match the row that was playing, so
                // the marker is reset before the items are swapped.
                a.setPlayingPosition(-1)
                a.setItems(talents)
            }
        }
    }

    private class SpacingDecoration : RecyclerView.ItemDecoration() {
        /**
         * The same margin is subtracted twice from the device width in resizeItem, so pictures
         * fill the space between the side margins.
         */
        private val spacing = UiConfig.cacheSize

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            super.getItemOffsets(outRect, view, parent, state)
            // Views with no adapter position, such as rows being removed, get no offsets.
            if (parent.getChildAdapterPosition(view) == RecyclerView.NO_POSITION) {
                return
            }
            // No top offset is set; each row's bottom spacing separates it from the next row.
            outRect.apply {
                left = spacing
                right = spacing
                bottom = spacing
            }
        }
    }

    private inner class TalentAdapter(ctx: Context, items: List<ServiceItem>)
        : BaseRecyclerAdapter<ServiceItem, RecyclerView.ViewHolder>(ctx, items) {
        private val imageLoader: ImageLoader = AppComponentHolder.appc.getGlideRequests()
        /**
         * Adapter position of the row whose voice is playing, or -1 (RecyclerView.NO_POSITION)
         * when none is playing.
         */
        private var playingPosition = -1
        /**
         * Handle returned by the player for the current clip; stopPlaying does nothing unless this
         * is non-null.
         */
        private var playDisposable: Disposable? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindHolder(holder as TalentViewHolder, position)
        }

        fun setPlayingPosition(position: Int) {
            this.playingPosition = position
        }

        fun createHolder(parent: ViewGroup, viewType: Int): TalentViewHolder {
            val v = inflater.inflate(R.layout.item_talent_list_big, parent, false)
            val holder = TalentViewHolder(v)
            // Every holder is sized when it is created, so all rows share one picture size that
            // bindHolder reads back from picSize.
            holder.resizeItem()

            val pic = holder.picView
            if (pic is MaskImageView) {
                pic.roundRectMask = true
            }

            return holder
        }

        fun bindHolder(holder: TalentViewHolder, position: Int) {
            val talent: ServiceItem? = getItem(position)
            if (talent == null) {
                return
            }

            // The image is requested at the holder's computed size, center-cropped and rounded
            // with a 4dp radius; activity!! throws if the fragment is detached while binding.
            val picLoader = imageLoader
                    .load(talent.user.getHeadImageUrl())
                    .override(holder.picSize.x, holder.picSize.y)
                    .placeholder(R.drawable.ic_default_pic_round)
                    .dontAnimate()
                    .transforms(CenterCrop(), RoundedCorners(activity!!.dip(4)))
            picLoader.into(holder.picView)

            holder.countView.text = "${UiConfig.orderText} ${talent.serverCount}"
            holder.priceView.text = talent.priceWithUnit
            holder.nameView.text = talent.user.nickname
            holder.badgesView.bindUser(talent.user)
            holder.levelView.text = talent.level

            // Rebinding follows playingPosition: the playing row keeps or starts its animation,
            // and any other row is rewound to frame 0 so a recycled view never shows another row's
            // progress.
            if (isPlaying(position)) {
                if (!holder.voicePlayView.isAnimating) {
                    holder.voicePlayView.playAnimation()
                }
            } else {
                holder.voicePlayView.cancelAnimation()
                val voiceView = holder.voicePlayView
                if (voiceView.progress != 0f) {
                    voiceView.progress = 0f
                }
                voiceView.cancelAnimation()
            }
        }

        fun isPlaying(position: Int): Boolean {
            return playingPosition == position
        }

        fun stopPlaying(): Boolean {
            // Returns false and changes nothing when no row is marked or no clip handle was
            // recorded. Otherwise it clears the marker first, disposes the clip and rebinds the
            // old row so the row's animation resets.
            if (playingPosition != RecyclerView.NO_POSITION && playDisposable != null) {
                val oldPosition = playingPosition
                playingPosition = RecyclerView.NO_POSITION
                playDisposable?.dispose()
                playDisposable = null
                notifyItemChanged(oldPosition)
                return true
            }
            return false
        }

        fun startPlaying(position: Int, disposable: Disposable?) {
            // Only records state and asks for no rebind.
            playingPosition = position
            playDisposable = disposable
        }
    }

    private inner class TalentViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener, AudioEffectPlayer.PlaybackListener {
        val picView: ImageView = ButterKnife.findById(itemView, R.id.pic)
        val nameView: TextView = ButterKnife.findById(itemView, R.id.name)
        val countView: TextView = ButterKnife.findById(itemView, R.id.count)
        val priceView: TextView = ButterKnife.findById(itemView, R.id.price)
        val voicePlayView: LottieAnimationView = ButterKnife.findById(itemView, R.id.voice_play)
        val badgesView: UserBadgesView = itemView.findViewById(R.id.user_badges)
        val levelView: TextView = ButterKnife.findById(itemView, R.id.level)
        val picSize = Point()
        /**
         * Each holder owns its player, and playingAdapter remembers which adapter to update when
         * the clip finishes.
         */
        private val voicePlayer: AudioEffectPlayer = AudioEffectPlayer()
        private var playingAdapter: TalentAdapter? = null

        init {
            voicePlayView.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        /**
         * Width is the device width minus both side margins, and height is a fixed 232dp. For
         * example, a 1080px-wide screen with a 30px margin gives a 1020px width. If the view has
         * no layout params yet, picSize stays at 0,0.
         */
        fun resizeItem() {
            val cacheSize = UiConfig.cacheSize
            val params = itemView.layoutParams
            if (params != null) {
                picSize.x = UiConfig.deviceWidth - cacheSize * 2
                picSize.y = DensityUtil.dp(232)
                params.width = picSize.x
                params.height = picSize.y
                itemView.layoutParams = params
                itemView.requestLayout()
            }
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("resize: $picSize")
            }
            this.itemView.requestLayout();
        }

        override fun onClick(view: View?) {
            val a = adapter ?: return
            // Taps on rows that have no adapter position, such as rows being removed, are ignored.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            val talent = a.getItem(position)
            if (talent == null) {
                return
            }
            if (view == itemView) {
                StatTracker.trackOpenServiceDetail("servicelist", talent.id)
                // The talent reaches TalentActivity through the shared object cache under the key
                // "talent", not through the Intent.
                ObjectCache.getInstance().put("talent", talent)
                startActivity(Intent(activity, TalentActivity::class.java))
            } else if (view == voicePlayView) {
                // Tapping the playing row stops it. Tapping another row first stops whatever is
                // playing, then starts this talent's clip if it has one.
                if (a.isPlaying(position)) {
                    stopVoice(a)
                } else {
                    // stop current playing voice
                    a.stopPlaying()

                    // play voice
                    talent.voice?.let {
                        playingAdapter = a
                        // Load or play errors are only printed; startPlaying is then never
                        // reached, so no row is marked as playing.
                        try {
                            voicePlayer.load(it.url, voicePlayView)
                                    .also {
                                        it.listener = this
                                    }
                                    .play().let {
                                        a.startPlaying(position, it)
                                    }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        fun stopVoice(adapter: TalentAdapter) {
            // Clears the adapter's playing state, then rewinds this holder's own animation to
            // frame 0.
            adapter.stopPlaying()
            voicePlayView.cancelAnimation()
            if (voicePlayView.progress != 0f) {
                voicePlayView.progress = 0f
            }
            voicePlayView.cancelAnimation()
        }

        override fun onPlayed() {
        }

        override fun onFinished() {
            // When the clip ends, the same stop path as a second tap runs, and then the adapter
            // reference is dropped.
            playingAdapter?.let {
                stopVoice(it)
            }
            playingAdapter = null
        }

    }
}
