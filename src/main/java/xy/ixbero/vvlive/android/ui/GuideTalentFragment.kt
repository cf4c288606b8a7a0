/*
 * Fetches one page of talent entries from the API, keeps at most four, and shows them in a
 * vertical list where each row can play a voice clip. Loading starts in onActivityCreated through
 * loadTalents, which runs the request on the io scheduler, updates the pager, trims the data and
 * hands it to showTalents on the main thread. The first result builds the adapter and then taps
 * the first row's play button after a delay. Playback state is shared: the adapter records the
 * playing position and its Disposable, and each view holder starts or stops playback through that
 * record. The next button leaves the guide for the main activity.
 */
package xy.ixbero.vvlive.android.ui

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.airbnb.lottie.LottieAnimationView
import com.base.ui.util.DensityUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import xy.ixbero.vvlive.android.view.drawable.SolidColorDrawable
import java.util.concurrent.TimeUnit
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.CursorPage
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.service.AppComponentHolder

class GuideTalentFragment : LazyFragment(), ErrorHandler {
    private var api: ApiService

    /**
     * Keeps the cursor and page count between loadTalents calls; a refresh restarts it before the
     * request is built.
     */
    val pager = Pager(1, 0)

    /**
     * Non-null while a guide request is in flight and set back to null in doFinally;
     * isRequestActive reads it to reject overlapping loads.
     */
    private var requestDisposable: Disposable? = null
    private var adapter: TalentAdapter? = null

    @BindView(R.id.list)
    lateinit var list: RecyclerView

    @BindView(R.id.next)
    lateinit var next: Button

    init {
        // Resolved at construction, so the service is available before any lifecycle callback
        // runs.
        api = AppComponentHolder.appc.getApi()
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_guide_ta
    }

    override fun initData() {
        rootView?.let {
            // Binding has to happen before next or list is touched, because both are lateinit and
            // would throw if read unbound.
            ButterKnife.bind(this, it)
            next.setOnClickListener {
                (activity as? GuideActivity)?.openMainActivity()
                // Finishing after opening the main activity takes the guide screen off the stack.
                activity?.finish()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loads with refresh set to true, so the pager is restarted and any existing list would be
        // replaced rather than appended to.
        loadTalents(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes any running clip so playback does not outlive the list it belongs to.
        adapter?.stopPlaying()
    }

    override fun onLoadStart() {

    }

    override fun onError(refresh: Boolean, e: Throwable?) {

    }

    val isRequestActive: Boolean
        get() {
            // Copies the mutable property into a local so the null check smart-casts.
            val d = requestDisposable
            if (d != null) {
                return !d.isDisposed
            }
            return false
        }

    fun loadTalents(refresh: Boolean) {
        // A call made while a request is still running is dropped, not queued.
        if (!isRequestActive) {
            if (refresh) {
                pager.restart()
            }
            if (pager.canLoadMore()) {
                // May be null; it is passed unchanged to getGuide.
                val cursor: String? = pager.cursorIfPresent

                requestDisposable = api.getGuide(cursor)
                        .compose(createConsumer<CursorPage<ServiceItem>>())
                        .doOnNext {
                            pager.cursor = it.cursor

                            // The check is true for null data as well as an empty list (null !=
                            // false), so both roll the page count back; only a non-empty page
                            // advances it.
                            if (it.data?.isEmpty() != false) {
                                pager.rollbackPageCount()
                            } else {
                                pager.goToNextPage()
                            }
                        }
                        // Only the first four talents are shown
                        .map { cursorPage ->
                            var data: MutableList<ServiceItem>? = cursorPage.data?.toMutableList()
                            // A null page becomes an empty list, so showTalents always receives a
                            // non-null list.
                            if (data == null) {
                                data = ArrayList<ServiceItem>()
                            } else {
                                // Copies items until four are collected. For example, 10 items
                                // give the first 4, and 3 items give all 3.
                                val first4Page = ArrayList<ServiceItem>(4)
                                for (item in data) {
                                    first4Page.add(item)
                                    if (first4Page.size == 4) {
                                        break
                                    }
                                }
                                data = first4Page
                            }
                            data
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally { requestDisposable = null }
                        .subscribeBy({
                            onLoadStart()
                        }, {
                            var err = it
                            // Plain Exceptions are wrapped in ApiException when
                            // ApiError.fromException recognises them. Existing ApiExceptions,
                            // unrecognised exceptions and non-Exception Throwables pass through
                            // unchanged.
                            if (err !is ApiException && err is Exception) {
                                val error = ApiError.fromException(err)
                                if (error != null) {
                                    err = ApiException(error, err)
                                }
                            }
                            onError(true, err)
                        }, onNext = {
                            showTalents(it, refresh)
                            onError(false, null)
                        })
            }
        }
    }

    fun showTalents(data: MutableList<ServiceItem>, refresh: Boolean) {
        val adapter = this.adapter
        if (adapter == null) {
            // With no context, nothing is built and adapter stays null, so the next successful
            // load tries to build it again.
            context?.let {
                val adapter = TalentAdapter(it, data)
                val layoutManager = LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false)
                list.layoutManager = layoutManager
                list.adapter = adapter
                val mDividerItemDecoration = DividerItemDecoration(it,
                        DividerItemDecoration.VERTICAL)
                // Gives the divider a SolidColorDrawable built from 16 dp.
                mDividerItemDecoration.setDrawable(
                        SolidColorDrawable(DensityUtil.dp(16)))
                list.addItemDecoration(mDividerItemDecoration)
                // Stored only after the list is wired, so later loads take the setItems or
                // addItems branches.
                this.adapter = adapter
                // Posted so the first row has been laid out before autoPlayFirstItem looks up its
                // holder.
                list.post { autoPlayFirstItem() }
            }
        } else if (refresh) {
            // A refresh replaces the rows; a non-refresh load appends to them.
            adapter.setItems(data)
        } else {
            adapter.addItems(data)
        }
    }

    private fun autoPlayFirstItem() {
        // Waits 500 ms, then on the main thread looks up the holder at position 0. If it is laid
        // out, a simulated click sends it through the normal onClick path. If it is not, nothing
        // plays.
        Observable.just(1)
                .compose<Int>(createConsumer<Int>())
                .delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    val holder = list.findViewHolderForAdapterPosition(0)
                    if (holder != null && holder is TalentViewHolder) {
                        val playButton = holder.playButton
                        playButton.performClick()
                    }
                })
    }

    private inner class TalentAdapter(context: Context, items: MutableList<ServiceItem>) :
            BaseRecyclerAdapter<ServiceItem, RecyclerView.ViewHolder>(context, items) {
        private var glide: ImageLoader = AppComponentHolder.appc.getGlideRequests()

        private val avatarSizePx = DensityUtil.dp(100)
        private val voiceWidthPx = DensityUtil.dp(226)

        /**
         * -1 means no row is playing; otherwise this is the adapter position whose clip is
         * running.
         */
        private var playingPosition = -1
        private var playDisposable: Disposable? = null

        fun createHolder(parent: ViewGroup, viewType: Int): TalentViewHolder {
            val itemView = inflater.inflate(R.layout.item_guide_ta, parent, false)
            return TalentViewHolder(itemView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createHolder(parent, viewType)
        }

        fun bindHolder(holder: TalentViewHolder, position: Int) {
            val item = getItem(position)
            item?.let {

                // 头像
                val pic = it.user.getHeadImageUrl()
                // A null or empty URL skips Glide and shows the default avatar directly.
                if (pic != null && pic.isNotEmpty()) {
                    glide.load(pic)
                            .placeholder(R.drawable.ic_default_avatar)
                            .error(R.drawable.ic_default_avatar)
                            .centerCrop()
                            .dontAnimate()
                            .into(holder.avatar)
                } else {
                    holder.avatar.imageResource = R.drawable.ic_default_avatar
                }

                // 语音时间
                val voice = it.voice
                voice?.let {

                    val seconds = it.lengthInSeconds
                    // Shows the length as seconds followed by a double-quote mark.
                    holder.timeView.text = "${seconds}\""

                    AudioEffectPlayer.applySizeConstraint(voiceWidthPx, avatarSizePx, it.length, holder.playButton)

                } ?: run {
                    // Rows without a voice show "00:00".
                    holder.timeView.text = "00:00"
                }

                // Alternates backgrounds by row: position 0 gets bg_guide_ta_voice_b and position
                // 1 gets bg_guide_ta_voice_o.
                val evenPos = isEvenPosition(position)
                if (!evenPos) {
                    holder.playButton.backgroundResource = R.drawable.bg_guide_ta_voice_o
                } else {
                    holder.playButton.backgroundResource = R.drawable.bg_guide_ta_voice_b
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindHolder(holder as TalentViewHolder, position)
        }

        fun isEvenPosition(pos: Int): Boolean {
            // Tests the lowest bit. For example, 6 (binary 110) gives true and 7 gives false.
            return pos and 0x01 == 0
        }

        fun isPlaying(position: Int): Boolean {
            return playingPosition == position
        }

        /**
         * Returns true only when a position is recorded and a disposable is held. The position is
         * cleared before disposing, and the old row is rebound through notifyItemChanged.
         */
        fun stopPlaying(): Boolean {
            var stopped = false
            if (playingPosition != -1) {
                if (playDisposable != null) {
                    stopped = true
                    val last = playingPosition
                    playingPosition = -1
                    playDisposable?.dispose()
                    playDisposable = null
                    notifyItemChanged(last)
                }
            }
            return stopped
        }

        /**
         * Records which row plays and the Disposable returned by play(), so a later stopPlaying
         * can dispose it.
         */
        fun startPlaying(position: Int, disposable: Disposable?) {
            playingPosition = position
            playDisposable = disposable
        }
    }

    private inner class TalentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, AudioEffectPlayer.PlaybackListener {
        /**
         * The adapter this holder started playback on, kept so onFinished can reset it.
         */
        private var playingAdapter: TalentAdapter? = null

        val avatar: ImageView
        val playButton: View
        private val voicePlayView: LottieAnimationView
        val timeView: TextView

        /**
         * Lazy, so each holder creates its player only on its first tap and then reuses it.
         */
        private val voiceEffect: AudioEffectPlayer by lazy { AudioEffectPlayer() }

        init {
            avatar = ButterKnife.findById(itemView, R.id.avatar)
            playButton = ButterKnife.findById(itemView, R.id.play)
            voicePlayView = ButterKnife.findById(itemView, R.id.voice_play)
            timeView = ButterKnife.findById(itemView, R.id.time)

            playButton.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            this@GuideTalentFragment.adapter?.let { adapter ->
                val position = adapterPosition
                // -1 means the holder has no current adapter position, so the tap is ignored.
                if (position != -1) {
                    val ta = adapter.getItem(position)
                    ta?.let {

                        val voice = it.voice
                        voice?.let {
                            // Tapping the row that is playing stops it. Any other row first stops
                            // the current clip, then starts its own.
                            if (adapter.isPlaying(position)) {
                                stopPlaying(adapter)
                            } else {
                                adapter.stopPlaying()

                                this@TalentViewHolder.playingAdapter = adapter
                                // If loading or playing throws, the stack trace is printed and
                                // startPlaying is never called, so no position is recorded as
                                // playing.
                                try {

                                    val prepare = voiceEffect
                                            .load(voice.url, voicePlayView)
                                    prepare.listener = this@TalentViewHolder
                                    adapter.startPlaying(position, prepare.play())

                                } catch (ignore: Exception) {
                                    ignore.printStackTrace()
                                }
                            }
                        }

                    }
                }
            }
        }

        fun stopPlaying(adapter: TalentAdapter) {
            adapter.stopPlaying()
            voicePlayView.apply {
                // Cancels the animation and returns progress to 0 so the play view shows its
                // starting frame.
                cancelAnimation()
                if (progress != 0f) {
                    progress = 0f
                }
                cancelAnimation()
            }
        }

        override fun onPlayed() {

        }

        /**
         * When the clip ends, the same reset as a manual stop runs, and the adapter reference is
         * dropped.
         */
        override fun onFinished() {
            playingAdapter?.let { stopPlaying(it) }
            playingAdapter = null
        }
    }
}
