/*
 * Runs background-music mixing for a chat room: it lists tracks, plays the chosen one into the
 * chat presenter's mixer and moves through the list with previous, next, single-loop and
 * auto-advance. Clicks and player callbacks all meet in the shared playbackState (position,
 * current item, uri and the two toggles), and each handler finds the current row from it. The
 * autoPlay flag links playMusic, setPlayback and onPlayEnd, so an end caused by a user action does
 * not trigger auto-advance. Volume flows from the seek bar (0..100) into both the SDK audio-data
 * channel 1 and the player.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import butterknife.BindView

import com.jakewharton.rxbinding2.widget.RxSeekBar
import com.tencent.ilivesdk.ILiveSDK

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import xy.ixbero.android.base.adapter.OnItemClickListener
import xy.ixbero.android.base.app.Actionable
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.supplier.Supplier
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.media.music.MusicItem
import xy.ixbero.vvlive.android.media.music.MusicListFragment
import xy.ixbero.vvlive.android.media.music.MusicPlayer
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.im.TimeFormatter
import ixbero.vvlive.android.view.ViewStateSwitcher

class MusicMixFragment : MusicListFragment(), View.OnClickListener, Actionable,
        MusicPlayer.PlaybackCallback {

    @BindView(R.id.stop)
    lateinit var stop: ImageButton
    @BindView(R.id.add_music)
    lateinit var addMusic: View

    private lateinit var ctrlBackground: ViewStateSwitcher

    /**
     * Optional outside listener; onPlayStart and onPlayEnd forward to it after their own work.
     */
    private var playbackCallback: MusicPlayer.PlaybackCallback? = null
    @BindView(R.id.music_previous)
    lateinit var previous: View
    @BindView(R.id.music_next)
    lateinit var next: View
    @BindView(R.id.single_loop)
    lateinit var signleLoop: CheckedTextView
    @BindView(R.id.play_to_speaker)
    lateinit var playToSpeaker: CheckedTextView
    @BindView(R.id.volume)
    lateinit var volumeSeek: AppCompatSeekBar

    /**
     * Item that is actually playing, or null. It is used only to mark the row in
     * MusicItemHolder.onItemClick and is matched by id rather than by position.
     */
    private var currentItem: MusicItem? = null

    private val volumeListener = VolumeListener()
    /**
     * Set when a user action (a click or a stop) causes the next end of playback. onPlayEnd then
     * only resets the control instead of looping or advancing. onPlayStart clears it again.
     */
    private var autoPlay: Boolean = false

    lateinit var chatPresenter: ChatRoomContract.ChatPresenter

    override fun getLayoutId(): Int {
        return R.layout.layout_music_mix_list
    }

    override fun initData() {
        super.initData()

        // The add button is hidden here but still gets a click listener below.
        addMusic.visibility = View.GONE

        perform()

        stop.setOnClickListener(this)
        addMusic.setOnClickListener(this)
        signleLoop.setOnClickListener(this)
        previous.setOnClickListener(this)
        next.setOnClickListener(this)
        playToSpeaker.setOnClickListener(this)
        // Switches the stop button between two icons. The code uses the active state while nothing
        // plays and the inactive state while a track plays.
        ctrlBackground = ViewStateSwitcher(stop, intArrayOf(R.mipmap.ic_music_play, R.mipmap.ic_music_stop), true)
        ctrlBackground.setActive(true)
        // onActivityReady and VolumeListener.applyVolume both treat progress as a percentage of
        // this max, so the two must stay in step.
        volumeSeek.max = 100
    }

    override fun onClick(v: View?) {
        if (v == stop) {
            setPlayback(false)
        } else if (v == previous) {
            val adapter = adapter
            if (adapter != null && !adapter.isEmpty) {
                // Starts at 0, so with no media, or when the current item can no longer be found
                // by id, the first row is chosen.
                var q = 0
                if (playbackState.hasMedia()) {
                    // The list may have changed since playback started, so locate the current item by id
                    if (adapter.getItem(playbackState.position) != playbackState.currentItem) {
                        val index = adapter.items!!.indexOfFirst { it.id == playbackState.currentItem?.id }
                        if (index >= 0) {
                            q = index - 1
                        }
                    } else {
                        // Example: the current track is at row 3 and the adapter still holds it
                        // there, so q = 2. From row 0, q becomes -1, and playback starts only if
                        // getItem returns an item for it.
                        q = playbackState.position - 1
                    }
                }
                val item = adapter.getItem(q)
                if (item != null) {
                    playMusic(item, q, true)
                }
            }
        } else if (v == next) {
            val adapter = adapter
            if (adapter != null && !adapter.isEmpty) {
                var q = 0
                if (playbackState.hasMedia()) {
                    if (adapter.getItem(playbackState.position) != playbackState.currentItem) {
                        val index = adapter.items!!.indexOfFirst { it.id == playbackState.currentItem?.id }
                        if (index >= 0) {
                            q = index + 1
                        }
                    } else {
                        // Example: from row 3 this gives row 4. Past the last row it depends on
                        // getItem returning null, in which case nothing plays.
                        q = playbackState.position + 1
                    }
                }
                val item = adapter.getItem(q)
                if (item != null) {
                    playMusic(item, q, true)
                }
            }
        } else if (v == signleLoop) {
            // The loop toggle is stored in playbackState.playing. onPlayEnd reads it to replay
            // the same item.
            if (playbackState.playing) {
                signleLoop.isChecked = false
                playbackState.playing = false
            } else {
                signleLoop.isChecked = true
                playbackState.playing = true
            }
        } else if (v == playToSpeaker) {
            // The speaker toggle is stored in playbackState.paused, and onPlayerReady passes it
            // to setAudioEnabled again.
            if (playbackState.paused) {
                playToSpeaker.isChecked = false
                playbackState.paused = false
                player?.audioEnabled = false
            } else {
                playToSpeaker.isChecked = true
                playbackState.paused = true
                player?.audioEnabled = true
            }
        }
    }

    /**
     * Stops when the argument is true or the player is already playing; otherwise it restarts
     * playbackState.uri. autoPlay is set before stop() so that the resulting onPlayEnd leaves the
     * list where it is.
     */
    fun setPlayback(playing: Boolean) {
        val player = player
        if (player != null) {
            if (playing || player.isPlaying()) {
                autoPlay = true
                player.stop()
                ctrlBackground.setActive(true)
            } else {
                val uri = playbackState.uri
                if (!uri.isNullOrEmpty()) {
                    player.prepare(uri!!, playbackState.currentItem)
                    player.play()
                    ctrlBackground.setActive(false)
                } else {
                    // Shown when there is no uri to play.
                    tip("\u8bf7\u9009\u62e9\u80cc\u666f\u97f3\u4e50")
                }
            }
        }
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)

        // The host activity must supply the ChatRoomComponent, or this cast throws.
        val parent = activity as Supplier<ChatRoomComponent>
        chatPresenter = parent.get().presenter

        val contextManager = ILiveSDK.getInstance().avContext
        var volume = 1f
        val audioCtrl = contextManager?.audioCtrl
        if (audioCtrl != null) {
            // Reads the current level of audio-data channel 1, the same channel applyVolume
            // writes. A negative reading is replaced by full volume (1f).
            volume = audioCtrl.getAudioDataVolume(1)
            val db = audioCtrl.GetAudioDataDBVolume(1)
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("volume: $volume, $db")
            }
            if (volume < 0) {
                volume = 1f
            }
        }
        player?.setVolume(volume)
        // Example: a volume of 0.75 with max 100 puts the seek bar at 75.
        volumeSeek.progress = (volume * volumeSeek.max).toInt()
        // Seek bar changes are debounced by 100 ms and bound to the fragment lifecycle, so a drag
        // results in few SDK calls and the subscription ends with the view.
        RxSeekBar.changes(volumeSeek)
                .compose(bindToLifecycle<Int>())
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribeBy { progress ->
            volumeListener.applyVolume(progress)
        }
    }

    override fun onPlayerReady(player: MusicPlayer) {
        // Restores the speaker toggle, which is kept in playbackState.paused, onto each new
        // player. Output then goes to the presenter's mixer instead of straight to the device.
        player.audioEnabled = playbackState.paused
        player.setListener(this)
        player.setOutput(chatPresenter.getMixer())
    }

    override fun onHostDestroy(activity: Activity?) {
        super.onHostDestroy(activity)
        if (rootView != null) {
            // Detaches this fragment and the mixer from the player so it no longer calls back into
            // a dead host.
            player?.let {
                it.setListener(null)
                it.setOutput(null)
            }
        }
    }

    fun setPlaybackCallback(callback: MusicPlayer.PlaybackCallback?) {
        playbackCallback = callback
    }

    /**
     * Moves the list below the chat room's content area. Any other host gets a fixed offset of
     * cacheSize plus defaultAvatarSize.
     */
    override fun perform() {
        if (rootView != null) {
            with(refresher) {
                (layoutParams as ViewGroup.MarginLayoutParams).run {
                    (activity as? ChatRoomActivity)?.run {
                        topMargin = getContentTop()
                    } ?: let {
                        topMargin = UiConfig.cacheSize + UiConfig.defaultAvatarSize
                    }

                    // Reassigns the params so the new margin is applied.
                    layoutParams = this
                }
            }
        }
    }

    // Scrolls the list so that the given position comes into view
    private fun ensureVisible(position: Int) {
        val layoutManager = list.layoutManager as? LinearLayoutManager
        if (layoutManager != null) {
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            // Midpoint of the visible rows: with first = 4 and last = 10, scroll = 7. A target of
            // 12 scrolls to 12, a target of 8 scrolls to 7, a target of 2 scrolls to 2, and a
            // target from 4 to 7 does not scroll.
            val scroll = first + (last - first shr 1)
            if (position > scroll) {
                if (position > last) {
                    list.smoothScrollToPosition(position)
                } else {
                    list.smoothScrollToPosition(scroll)
                }
            } else if (position < first) {
                list.smoothScrollToPosition(position)
            }
        }
    }

    override fun onPlayStart(`object`: Any?) {
        autoPlay = false
        currentItem = `object` as? MusicItem
        // Redraws every row so the playing flag moves to the new currentItem.
        adapter?.notifyDataSetChanged()
        ctrlBackground.setActive(false)
        playbackCallback?.onPlayStart(`object`)

        // Applies the seek bar's current level to the track that has just started.
        volumeListener.applyVolume(volumeSeek.progress)
    }

    override fun onPlayEnd(`object`: Any?) {
        currentItem = null
        val adapter = adapter
        if (adapter != null) {
            adapter.notifyDataSetChanged()
            // The end came from a user action, so only the control is reset.
            if (autoPlay) {
                ctrlBackground.setActive(true)
            } else if (playbackState.playing) {
                // Replay the current item
                var index = 0
                if (playbackState.hasMedia()) {
                    if (adapter.getItem(playbackState.position) != playbackState.currentItem) {
                        index = adapter.items!!.indexOfFirst { it.id == playbackState.currentItem?.id }
                        // If the item has gone from the list, the loop falls back to the first
                        // row.
                        if (index < 0) {
                            index = 0
                        }
                    } else {
                        index = playbackState.position
                    }
                }
                val item = adapter.getItem(index)
                if (item != null) {
                    // playAction is false so autoPlay stays clear and the next end can loop again.
                    playMusic(item, index, false)
                }
            } else if (!adapter.isEmpty) {
                // Continue with the following item
                var p = 0
                if (playbackState.hasMedia()) {
                    if (adapter.getItem(playbackState.position) != playbackState.currentItem) {
                        val index = adapter.items!!.indexOfFirst { it.id == playbackState.currentItem?.id }
                        p = if (index >= 0) index + 1 else 0
                    } else {
                        p = playbackState.position + 1
                    }
                }
                val item = adapter.getItem(p)
                if (item != null) {
                    playMusic(item, p, false)
                } else {
                    // There is no following row, so playback stops here and the control is reset
                    // below.
                    p = -1
                }
                if (p >= 0) {
                    ensureVisible(p)
                } else {
                    ctrlBackground.setActive(true)
                }
            }
        }
        playbackCallback?.onPlayEnd(`object`)
    }

    override fun playMusic(item: MusicItem, position: Int, playAction: Boolean) {
        // Marks user-initiated playback so the end of the track now playing is not treated as a
        // natural end.
        if (playAction) autoPlay = true
        super.playMusic(item, position, playAction)
    }

    override fun createItemViewHolder(inflater: LayoutInflater?, parent: ViewGroup?,
                                      viewType: Int): RecyclerView.ViewHolder {
        val layout = inflater!!.inflate(R.layout.item_music_light, parent, false)
        return MusicItemHolder(layout)
    }

    private inner class VolumeListener : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar?,
                                       progress: Int, fromUser: Boolean) {
            applyVolume(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {

        }

        fun applyVolume(progress: Int) {
            // Maps progress to a gain: 40 becomes 0.4f. The same value goes to SDK channel 1 and
            // to the player.
            val volume = progress / 100f
            ILiveSDK.getInstance().avContext?.audioCtrl?.run {
                setAudioDataVolume(1, volume)
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("set: $progress _ $volume, volume: ${getAudioDataVolume(1)}, ${GetAudioDataDBVolume(1)}")
                }
            }

            player?.setVolume(volume)
        }

    }

    private inner class MusicItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, View.OnLongClickListener, OnItemClickListener<MusicItem> {

        private val numberView: TextView
        private val flagView: ImageView
        private val nameView: TextView
        private val descView: TextView
        private val durationView: TextView

        init {

            numberView = itemView.findViewById<TextView>(R.id.number)
            flagView = itemView.findViewById<ImageView>(R.id.flag)
            nameView = itemView.findViewById<TextView>(R.id.name)
            descView = itemView.findViewById<TextView>(R.id.desc)
            durationView = itemView.findViewById<TextView>(R.id.duration)

            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(v: View?) {
            val pos = adapterPosition
            // A row can lose its position during a layout change; clicks at that time are ignored.
            if (pos != RecyclerView.NO_POSITION) {
                val adapter = adapter
                if (adapter != null) {
                    val item = adapter.getItem(pos)
                    item?.run { playMusic(this, pos, true) }
                }
            }
        }

        override fun onLongClick(v: View?): Boolean {
            val pos = adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val adapter = adapter
                if (adapter != null) {
                    val item = adapter.getItem(pos)
                    item?.run {
                        showMusicInfo(this, pos)

                        // Consumes the long press only when an item exists at that row.
                        return true
                    }
                }

                return false
            }
            return false
        }

        override fun onItemClick(item: MusicItem?, position: Int) {
            item ?: return
            // Rows are numbered from 1 on screen: position 0 shows "1".
            numberView.text = (position + 1).toString()
            nameView.text = item.title
            descView.text = "${item.artist} - ${item.album}"
            durationView.text = TimeFormatter.formatDuration(item.duration.toInt())
            if (item.id == currentItem?.id) {
                flagView.visibility = View.VISIBLE
                // The number is hidden with INVISIBLE, not GONE, so the row layout stays the same
                // while the flag is shown.
                numberView.visibility = View.INVISIBLE
            } else {
                flagView.visibility = View.GONE
                numberView.visibility = View.VISIBLE
            }
        }
    }
}
