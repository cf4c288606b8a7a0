/*
 * Queues incoming gift messages and plays them one at a time on a full-screen overlay added to the
 * activity's content view. Each gift gets a sliding header card, a Lottie or webp frame animation
 * and an optional sound. Every arrival and every finished gift goes through playNext. It waits
 * while a different gift is playing, keeps a gift on screen for at least minDurationMs, then pops
 * the next message and hands it to startPlaying. A gift ends through AnimatorEndListener, which is
 * fired by Lottie's end or cancel or by the webp stream completing; onGiftFinished then clears
 * currentGift and loops back to playNext. When the queue is empty, isActive stops every job and
 * removes the overlay.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.animation.Animator
import android.app.Activity
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.support.rastermill.FrameSequenceDrawable
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.timing.StopWatch
import com.airbnb.lottie.Cancellable
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.OnCompositionLoadedListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.ArrayDeque
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import xy.ixbero.android.rx.disposeIfNotDisposed
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.WebpLoader as Webp
import xy.ixbero.vvlive.android.face.cache.WebpAnimDrawable
import xy.ixbero.vvlive.android.gift.model.AnimResource
import xy.ixbero.vvlive.android.gift.model.GiftConfig
import xy.ixbero.vvlive.android.gift.model.GiftManager
import xy.ixbero.vvlive.android.gift.model.GiftMessage
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer
import xy.ixbero.vvlive.android.util.SpanBuilder

/**
 * onRoomEntered feeds the queue, onStart and onFinish switch whether effects are launched, and
 * isActive tears everything down.
 */
class GiftAnimationQueue(activity: Activity) : ChatRoomCallback {

    /**
     * A single listener is shared by the Lottie and webp paths. It remembers the gift it was armed
     * with and finishes that gift at most once.
     */
    private val animatorListener = AnimatorEndListener()
    /**
     * Set by onStart and cleared by onFinish. While it is false, startPlaying still shows the
     * header card but launches no effect, so each gift finishes at once and the whole queue drains
     * in one recursive pass.
     */
    private var acceptingGifts = true
    private val mainHandler = Handler(Looper.getMainLooper())
    private val frameTicker = FrameTicker()
    /**
     * Started by startPlaying and read by DurationTimer to measure how long the current gift has
     * been on screen.
     */
    private val animationClock = StopWatch()
    /**
     * The shortest time a gift stays up before playNext may replace or end it; DurationTimer adds
     * 50 ms of padding when it waits out the rest.
     */
    private val minDurationMs = 1000L
    private val durationTimer = DurationTimer()
    private val voicePlayer = AudioEffectPlayer()
    private val webpProvider = Webp.RecyclingBitmapProvider()
    /**
     * Built on first use, which inflates the overlay; the owner link lets the overlay's click
     * listener call stopAll.
     */
    private val layerProvider by lazy { LocalGiftLayer(activity).apply { layerOwner = this@GiftAnimationQueue } }
    /**
     * Waiting messages in FIFO order: add appends at the tail, while peek and pop read the head.
     */
    private val giftQueue = ArrayDeque<GiftMessage>()
    private val compositionListener = LottieLoadListener()
    /**
     * Loader of the Lottie composition being fetched. It is cancelled before another load starts
     * and by isActive, and the load listener sets it back to null.
     */
    private var pendingComposition: Cancellable? = null
    /**
     * Subscription of the running webp frame stream, disposed when a gift finishes or another
     * effect starts.
     */
    private var webpDisposable: Disposable? = null
    /**
     * The gift now on screen; non-null means playing. Only playNext and onGiftFinished write it.
     */
    var currentGift: GiftMessage? = null
        private set

    /**
     * Enqueues the gift and tries to play at once; playNext decides whether the new gift has to
     * wait.
     */
    override fun onRoomEntered(gift: GiftMessage) {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("gift add $gift")
        }
        giftQueue.add(gift)
        playNext()
    }

    /**
     * ArrayDeque.pop throws NoSuchElementException on an empty deque, so the catch turns an empty
     * queue into null.
     */
    fun pollGift(): GiftMessage? {
        return try {
            giftQueue.pop()
        } catch (e: Exception) {
            null
        }
    }

    val isPlaying get() = currentGift != null

    override fun onStart() {
        acceptingGifts = true
    }

    override fun onFinish() {
        acceptingGifts = false
    }

    /**
     * Skips the current gift. The listener is removed before stop so Lottie's own cancel cannot
     * reach it. The cancel is then replayed by hand, so the gift is finished through the
     * listener's once-only guard.
     */
    fun stopAll() {
        frameTicker.unschedule()
        if (isPlaying) {
            layerProvider.lottieAnimator.run {
                removeListener(animatorListener)
                stop()
            }
            animatorListener.onAnimationCancel(null)
            voicePlayer.cancel()
        }
        // Runs even when nothing was playing, so a queued gift can start.
        playNext()
    }

    /**
     * Attaches the overlay only if it is not in a window yet, and reports whether it had to.
     */
    fun showLayer(): Boolean {
        return if (!layerProvider.isAttached) {
            layerProvider.show()
            true
        } else {
            false
        }
    }

    /**
     * Stops the ticker, the minimum-duration timer, the webp stream, Lottie, the sound and any
     * pending composition load, then removes the overlay. Returns true only if the overlay was
     * attached. currentGift and the queue are left as they are.
     */
    override fun isActive(): Boolean {
        frameTicker.unschedule()
        durationTimer.cancel()
        webpDisposable.disposeIfNotDisposed()
        if (isPlaying) {
            layerProvider.lottieAnimator.stop()
            voicePlayer.cancel()
        }
        pendingComposition?.cancel()
        return if (layerProvider.isAttached) {
            layerProvider.hide()
            true
        } else {
            false
        }
    }

    /**
     * The central step, reached from arrivals, finished gifts, the duration timer and after a
     * launch. Example: gift A is playing and B from another sender arrives; B is not the same
     * gift, so this returns and B waits until A finishes. When the head is the same gift as the
     * current one, it goes on and may replace the current gift once the minimum time is up.
     */
    private fun playNext() {
        val gift = giftQueue.peek()
        if (!isSameGift(gift)) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("gift diff $isPlaying, $gift")
            }
            if (isPlaying) {
                return
            }
        }
        // reschedule returns true only while a gift is playing and has been up less than
        // minDurationMs. In that case the timer calls playNext later and nothing else happens now.
        if (!durationTimer.reschedule()) {
            durationTimer.cancel()
            // When a same gift replaces the current one, the old message is overwritten here
            // without going through onGiftFinished. startPlaying then rebinds the views and rearms
            // the listener.
            currentGift = pollGift()
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("gift playing $isPlaying, $currentGift")
            }
            if (currentGift != null) {
                showLayer()
                // After a launch, one more pass lets a same-gift head arm the duration timer. A
                // failed launch has already looped on through onGiftFinished.
                if (startPlaying()) {
                    playNext()
                }
            } else {
                // The queue is empty, so every job stops and the overlay is hidden.
                isActive()
            }
        }
    }

    /**
     * True only when the head has the same gift id, sender and hit count as the current gift but a
     * different receiver. It is false when nothing is playing or the head is null.
     */
    private fun isSameGift(gift: GiftMessage?): Boolean {
        return currentGift?.let {
            gift != null
                    && gift.gift.id == it.gift.id
                    && gift.sender == it.sender
                    && gift.hitCount == it.hitCount
                    && gift.receiver != it.receiver
        } ?: false
    }

    /**
     * Cleanup shared by every ending path. currentGift is cleared before playNext so that the next
     * gift can start.
     */
    private fun onGiftFinished(gift: GiftMessage?) {
        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("gift play finished: $gift")
        }
        frameTicker.unschedule()
        webpDisposable.disposeIfNotDisposed()
        animationClock.stop()
        voicePlayer.cancel()
        currentGift = null
        playNext()
    }

    /**
     * Shows the header card for currentGift, then tries to launch its effect, and returns whether
     * an effect is running. When it returns false it has already called onGiftFinished, which
     * moves on to the next gift.
     */
    private fun startPlaying(): Boolean {
        currentGift?.let { gift ->
            var launched = false
            // Restarts the clock that DurationTimer compares with minDurationMs.
            animationClock.start()
            layerProvider.bindGift(gift)
            layerProvider.headerPanel.run {
                bindSender(gift.sender)
                bindDescription(gift.receiver)
                bindCount(gift.hitCount)
                // The card stays hidden until the posted slide-in runs, because that needs the
                // view's measured width.
                itemView.visibility = View.INVISIBLE
                itemView.post(layerProvider.slideInRunnable)
            }
            layerProvider.setHeaderBackground(gift.hitCount)

            val giftItem = gift.gift
            if (acceptingGifts) {
                frameTicker.unschedule()
                webpDisposable.disposeIfNotDisposed()
                // With no animation resource for this id, no effect is launched and the gift
                // finishes at once.
                GiftManager.instance.getGift(giftItem.id)?.let { giftAnim ->
                    layerProvider.headerPanel.bindPreview(giftAnim)
                    // The effect is looked up by hit count; a null result leaves launched false.
                    val effect = giftAnim.findFrameAt(gift.hitCount)
                    effect?.let {
                        // Armed before launching, so whichever path runs can end this gift through
                        // the listener.
                        animatorListener.setGift(gift)
                        launched = when {
                            // type 3 is a frame animation read from a webp file
                            effect.type == 3 -> {
                                playWebp(effect)
                            }
                            effect.effectConfig != null -> {
                                playLottie(effect)
                            }
                            else -> {
                                false
                            }
                        }
                    }
                    // Any earlier sound stops even when this effect has no voice file.
                    voicePlayer.cancel()
                    effect?.voiceFile?.let { voice ->
                        voicePlayer.setCacheEnabled(false)
                        voicePlayer.load(voice.absolutePath, null)
                        voicePlayer.fetchAndPlay()
                    }
                }
            }
            // This covers no resource, no effect, no frame file or config, and acceptingGifts
            // being false.
            if (!launched) {
                onGiftFinished(gift)
            }
            return launched
        }
        return false
    }

    /**
     * Resets the view and drops any load still in flight before starting the next one. Looping
     * follows effect.isHardware. Returns false only when effectConfig is null.
     */
    private fun playLottie(effect: GiftConfig): Boolean {
        layerProvider.lottieAnimator.run {
            removeListener(animatorListener)
            stop()
            setLooping(effect.isHardware)
            hideFrame()
        }
        pendingComposition?.cancel()
        pendingComposition = null
        return if (effect.effectConfig != null) {
            pendingComposition = createLoader(layerProvider.lottieView.resources, effect, compositionListener)
            // Added after the loader starts, so the gift finishes when this Lottie animation ends
            // or is cancelled. With looping on, the end callback does not arrive, so such a gift
            // ends through a cancel such as stopAll or through replacement.
            layerProvider.lottieAnimator.addListener(animatorListener)
            true
        } else {
            false
        }
    }

    /**
     * Wraps a Lottie load in a Cancellable and starts it at once. Parsed compositions are cached
     * in GiftManager's loadLimiter under config.localPath. On a cache hit the listener runs
     * synchronously before this returns, so the listener first sets pendingComposition to null and
     * the caller then stores this loader in it.
     */
    private fun createLoader(
        resource: Resources,
        config: GiftConfig,
        listener: LottieLoadListener
    ): Cancellable {
        return object : Cancellable {
            private var cancelable: Cancellable? = null
            private var disposable: Disposable? = null

            /**
             * The key is cleared first so a result arriving after cancel is not cached.
             */
            override fun cancel() {
                listener.setKey(null)
                cancelable?.cancel()
                cancelable = null

                disposable.disposeIfNotDisposed()
                disposable = null
            }

            fun load() {
                // A null key means a cache hit is not stored again.
                listener.setKey(null)
                val cached = GiftManager.instance.loadLimiter[config.localPath]
                if (cached == null) {
                    val reader = config.effectConfig?.openReader()
                    // The key is set just before parsing, so onCompositionLoaded stores the result
                    // under this path.
                    listener.setKey(config.localPath)
                    cancelable = LottieComposition.Factory.fromJsonReader(reader, listener)
                } else {
                    listener.onCompositionLoaded(cached)
                }
            }
        }.apply {
            load()
        }
    }

    /**
     * Shows the webp file frame by frame in the ImageView while the Lottie view is hidden. The
     * stream's completion stands in for an animation end, so the gift finishes through
     * animatorListener. Returns false when the config has no frame file.
     */
    private fun playWebp(config: GiftConfig): Boolean {
        layerProvider.lottieAnimator.run {
            removeListener(animatorListener)
            stop()
            setLooping(true)
            hideFrame()
        }
        val file = config.frameFile
        if (file != null) {
            // Frames are moved to the main thread before they touch views. Each new drawable
            // replaces the one shown before it.
            webpDisposable = Webp.load(file, 1, webpProvider)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onNext = { drawable ->
                        layerProvider.lottieAnimator.showFrame(drawable)
                    },
                    onComplete = {
                        layerProvider.lottieAnimator.hideFrame()
                        animatorListener.onAnimationEnd(null)
                    }
                )
            return true
        }
        return false
    }

    /**
     * One instance serves every gift: setGift arms it, and the first end or cancel disarms it.
     */
    private inner class AnimatorEndListener : Animator.AnimatorListener {
        private var gift: GiftMessage? = null

        fun setGift(gift: GiftMessage?) {
            this.gift = gift
        }

        override fun onAnimationRepeat(animation: Animator?) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("gift anim repeat")
            }
        }

        override fun onAnimationEnd(animation: Animator?) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("gift anim end: ${animation?.isRunning}")
            }
            // gift is cleared before onGiftFinished, so a second end or cancel for the same gift
            // does nothing, for example stopAll's manual cancel after Lottie has already ended.
            gift?.let {
                gift = null
                onGiftFinished(it)
            }
        }

        override fun onAnimationCancel(animation: Animator?) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("gift anim cancel: ${animation?.isRunning}")
            }
            gift?.let {
                gift = null
                onGiftFinished(it)
            }
        }

        override fun onAnimationStart(animation: Animator?) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("gift anim start")
            }
        }
    }

    /**
     * Nudges the Lottie view until it actually runs. Each run resumes the view if it is idle and
     * checks again 50 ms later, and it stops reposting once isAnimating is true. This is needed
     * because LottieFrameView.play only sets a new composition without starting it.
     */
    private inner class FrameTicker : Runnable {
        fun schedule() {
            mainHandler.post(this)
        }

        fun unschedule() {
            mainHandler.removeCallbacks(this)
        }

        override fun run() {
            // It removes itself first, so only one copy is pending even if schedule was called
            // twice.
            mainHandler.removeCallbacks(this)
            if (!layerProvider.lottieAnimator.isAnimating()) {
                layerProvider.lottieAnimator.resume()
                mainHandler.postDelayed(this, 50)
            }
        }
    }

    /**
     * Keeps a gift on screen for at least minDurationMs before playNext may move on.
     */
    private inner class DurationTimer : Runnable {
        fun reschedule(): Boolean {
            var rescheduled = false
            if (isPlaying) {
                animationClock.stop()
                // Example: 300 ms after startPlaying, the run is posted for 1000 − 300 + 50 = 750
                // ms later. Then run calls playNext, which checks again.
                val elapsedTime = animationClock.elapsed()
                if (elapsedTime < minDurationMs) {
                    // Removed first so that repeated calls leave a single pending run.
                    mainHandler.removeCallbacks(this)
                    mainHandler.postDelayed(this, minDurationMs - elapsedTime + 50)
                    rescheduled = true
                }
            }
            return rescheduled
        }

        fun cancel() {
            mainHandler.removeCallbacks(this)
        }

        override fun run() {
            mainHandler.removeCallbacks(this)
            playNext()
        }
    }

    /**
     * Owns the overlay view tree added to android.R.id.content. It holds a dimmed background, a
     * Lottie view and a frame ImageView wrapped in LottieFrameView, and one of three header cards
     * chosen per gift. It is built once, then shown and hidden many times.
     */
    private class LocalGiftLayer(activity: Activity) {
        lateinit var frameView: ImageView
        lateinit var lottieView: LottieAnimationView

        private val contentParent: ViewGroup
        private val layerView: ViewGroup

        private val normalHeader: GiftAnimationQueue.GiftHeaderPanel
        private val jewelHeader: GiftAnimationQueue.JewelHeaderPanel
        private val wealthHeader: GiftAnimationQueue.WealthHeaderPanel
        lateinit var headerPanel: GiftAnimationQueue.GiftHeaderPanel
        private val headerBackgrounds: Array<Drawable?>
        /**
         * Ascending hit-count thresholds, where index i picks headerBackgrounds[i]. Both arrays
         * must keep the same length and order.
         */
        private val levels = intArrayOf(1, 10, 66, 99, 188, 520, 1314)
        lateinit var layerOwner: GiftAnimationQueue
        val interpolator = AccelerateDecelerateInterpolator()
        lateinit var lottieAnimator: LottieFrameView
        private val clickListener = LayerClickListener()

        init {
            val window = activity.window
            contentParent = window.decorView.findViewById<FrameLayout>(android.R.id.content)
            // Inflated with attachToRoot false, so nothing appears until show adds it.
            layerView = LayoutInflater.from(contentParent.context)
                .inflate(R.layout.inc_layout_gift_layer, contentParent, false) as ViewGroup
            initViews()
            normalHeader = GiftAnimationQueue.GiftHeaderPanel(
                LayoutInflater.from(layerView.context).inflate(
                    R.layout.inc_gift_header_normal,
                    layerView,
                    false
                )
            )
            jewelHeader =
                GiftAnimationQueue.JewelHeaderPanel(
                    LayoutInflater.from(layerView.context).inflate(
                        R.layout.inc_gift_header_jewel,
                        layerView,
                        false
                    )
                )
            wealthHeader =
                GiftAnimationQueue.WealthHeaderPanel(
                    LayoutInflater.from(layerView.context).inflate(
                        R.layout.inc_gift_header_wealth,
                        layerView,
                        false
                    )
                )
            // The normal card starts attached, and bindGift swaps cards in and out of layerView.
            headerPanel = normalHeader
            layerView.addView(headerPanel.itemView)
            val resources = contentParent.resources
            headerBackgrounds = arrayOf(
                ResourcesCompat.getDrawable(resources, R.drawable.bg_gift_header, null),
                ResourcesCompat.getDrawable(resources, R.drawable.bg_gift_header_2, null),
                ResourcesCompat.getDrawable(resources, R.drawable.bg_gift_header_3, null),
                ResourcesCompat.getDrawable(resources, R.drawable.bg_gift_header_4, null),
                ResourcesCompat.getDrawable(resources, R.drawable.bg_gift_header_5, null),
                ResourcesCompat.getDrawable(resources, R.drawable.bg_gift_header_6, null),
                ResourcesCompat.getDrawable(resources, R.drawable.bg_gift_header_7, null)
            )
        }

        /**
         * A gift with an original gift gets the jewel card. A total of price times hit count of at
         * least 50000 gets the wealth card, e.g. 1000 × 66 = 66000. Anything less gets the normal
         * card. A changed card has its slide cancelled and is replaced in layerView, and the click
         * listener is set on every bind.
         */
        fun bindGift(gift: GiftMessage) {
            val header = this.headerPanel
            this.headerPanel = if (gift.hasOriginalGift) {
                jewelHeader
            } else if (gift.gift.price * gift.hitCount >= 50000) {
                wealthHeader
            } else {
                normalHeader
            }
            if (header != this.headerPanel) {
                header.cancelAnimation()
                header.itemView.apply {
                    parent?.run {
                        if (this is ViewGroup) {
                            removeView(this@apply)
                        }
                    }
                }
                layerView.addView(headerPanel.itemView)
            }
            this.headerPanel.itemView.setOnClickListener(clickListener)
        }

        private fun initViews() {
            layerView.backgroundDrawable = ColorDrawable(0x8F000000.toInt())
            lottieView = layerView.findViewById(R.id.anim)
            frameView = layerView.findViewById(R.id.frame)
            lottieAnimator = LottieFrameView(lottieView, frameView)
        }

        /**
         * Picks the background for the highest threshold not above count. Example: 70 is not in
         * levels, so binarySearch returns the inverted insertion point 3; inv gives 3, minus 1
         * gives 2, and the third drawable is used. 10 matches exactly at index 1. Counts below 1,
         * including 0, give −1 and fall back to 0, while counts of 1314 and above use the last
         * drawable.
         */
        fun setHeaderBackground(count: Int) {
            var index = binarySearch(levels, levels.size, count)
            if (index < 0) {
                index = index.inv() - 1
            }
            if (index < 0 || index >= headerBackgrounds.size) {
                index = 0
            }
            this.headerPanel.setBackground(headerBackgrounds[index])
        }

        /**
         * Same contract as java.util.Arrays.binarySearch over the first size entries of a sorted
         * array. It returns the index of value, or the inverted insertion point when value is
         * absent.
         */
        fun binarySearch(array: IntArray, size: Int, value: Int): Int {
            var lo = 0
            var hi = size - 1

            while (lo <= hi) {
                // Parsed as (hi + lo) ushr 1, because infix calls bind looser than +. The unsigned
                // shift still gives the right midpoint if the sum overflows.
                val mid = hi + lo ushr 1
                val midVal = array[mid]

                if (midVal < value) {
                    lo = mid + 1
                } else {
                    if (midVal <= value) {
                        return mid
                    }
                    hi = mid - 1
                }
            }

            return lo.inv()
        }

        /**
         * Posted through itemView.post so the width is known. The card starts pushed right by its
         * width minus 32 dp and eases back to its resting place. The running animation is
         * cancelled first so a new gift restarts the slide.
         */
        val slideInRunnable: Runnable = Runnable {
            headerPanel.itemView.run {
                visibility = View.VISIBLE
                translationX = (width - context.dip(32)).toFloat()
                animate().cancel()
                animate()
                    .translationX(0F)
                    .setInterpolator(interpolator)
                    .start()
            }
        }

        val isAttached get() = ViewCompat.isAttachedToWindow(layerView)

        /**
         * The overlay is taken off any previous parent before being added, since a view can have
         * only one parent.
         */
        fun show() {
            layerView.parent?.run {
                if (this is ViewGroup) {
                    removeView(layerView)
                }
            }
            layerView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            contentParent.addView(layerView)
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("gift ui show")
            }
        }

        /**
         * Exceptions from the removal are swallowed, so hiding does not throw.
         */
        fun hide() {
            headerPanel.cancelAnimation()
            layerView.clearDisappearingChildren()
            try {
                layerView.parent?.run {
                    if (this is ViewGroup) {
                        removeView(layerView)
                    }
                }
            } catch (e: Exception) {
            }

            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("gift ui hide")
            }
        }

        /**
         * Two clicks on the header within 150 ms skip the current gift through stopAll. The first
         * click only records the time.
         */
        private inner class LayerClickListener : View.OnClickListener {
            private var lastClick: Long = 0

            override fun onClick(v: View) {
                if (System.currentTimeMillis() - lastClick <= 150) {
                    layerOwner.stopAll()
                }
                lastClick = System.currentTimeMillis()
            }
        }
    }

    /**
     * Binds sender, receiver, hit count and preview into a header card; subclasses change the
     * text, the avatar use and the background handling. The avatar is nullable because a layout
     * may lack R.id.avatar, while the other views are required.
     */
    private open class GiftHeaderPanel(val itemView: View) {
        var avatarView: ImageView? = itemView.findViewById(R.id.avatar)
        lateinit var nameView: TextView
        lateinit var descView: TextView
        lateinit var previewView: ImageView
        lateinit var countView: TextView

        init {
            nameView = itemView.findViewById(R.id.name)
            descView = itemView.findViewById(R.id.desc)
            previewView = itemView.findViewById(R.id.gift_preview)
            countView = itemView.findViewById(R.id.hit_count)
        }

        /**
         * Loads the avatar as a circle, with the default avatar as placeholder and on error. A
         * null sender gets the default avatar and an anonymous name.
         */
        open fun bindSender(sender: User?) {
            val avatarView = avatarView
            if (sender != null) {
                avatarView?.run {
                    AppComponentHolder.appc.getGlideRequests()
                        .load(sender.getHeadImageUrl())
                        .placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar)
                        .circleCrop()
                        .into(this)
                }
                nameView.text = sender.nickname
            } else {
                avatarView?.imageResource = R.drawable.ic_default_avatar
                nameView.text = "[匿名人]"
            }
        }

        /**
         * The receiver's nickname is colored between fixed text, and a null receiver gets a fixed
         * sentence instead.
         */
        open fun bindDescription(receiver: User?) {
            if (receiver != null) {
                descView.text =
                    SpanBuilder().apply {
                        append("给")
                        appendColored(0xFFFFBD08.toInt(), receiver.nickname)
                        append("送了") }
                        .build()
            } else {
                descView.text = "送出了个一个礼物"
            }
        }

        open fun bindCount(count: Int) {
            countView.text = "x$count"
        }

        open fun bindPreview(giftAnim: AnimResource) {
            AppComponentHolder.appc.getGlideRequests()
                .load(giftAnim.previewFile)
                .into(previewView)
        }

        open fun setBackground(background: Drawable?) {
            itemView.backgroundDrawable = background
        }

        open fun cancelAnimation() {
            itemView.animate().cancel()
        }
    }

    /**
     * Card for gifts that have an original gift. The avatar is hidden, the description text is its
     * own, and the background from the layout is kept.
     */
    private class JewelHeaderPanel(itemView: View) : GiftHeaderPanel(itemView) {
        override fun bindSender(sender: User?) {
            avatarView?.visibility = View.INVISIBLE
            if (sender != null) {
                nameView.text = sender.nickname
            } else {
                nameView.text = "[匿名人]"
            }
        }

        override fun bindDescription(receiver: User?) {
            if (receiver != null) {
                descView.text =
                    SpanBuilder().apply {
                        append("给")
                        appendColored(0xFFFFBD08.toInt(), receiver.nickname)
                        append("送了宝箱，开出") }
                        .build()
            } else {
                descView.text = "送出了一个宝箱"
            }
        }

        override fun setBackground(background: Drawable?) {
            // keeps the background from the layout
        }
    }

    /**
     * Card for high-value gifts, showing the receiver's avatar and name in separate views.
     */
    private class WealthHeaderPanel(itemView: View) : GiftHeaderPanel(itemView) {
        private val receiverAvatar: ImageView = itemView.findViewById(R.id.receiver_avatar)
        private val receiverName: TextView = itemView.findViewById(R.id.receiver_name)

        override fun bindSender(sender: User?) {
            super.bindSender(sender)
        }

        override fun bindDescription(receiver: User?) {
            descView.text = "赠给"
            receiver?.run {
                AppComponentHolder.appc.getGlideRequests()
                    .load(getHeadImageUrl())
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .circleCrop()
                    .into(receiverAvatar)
                receiverName.text = nickname
            }?: run {
                receiverAvatar.imageResource = R.drawable.ic_default_avatar
                receiverName.text = "[匿名人]"
            }
        }

        override fun setBackground(background: Drawable?) {
            // keeps the background from the layout
        }
    }

    /**
     * Receives parsed compositions. It caches each one under the current key, shows it, and
     * schedules FrameTicker to start playback. A null result only clears pendingComposition.
     */
    private inner class LottieLoadListener : OnCompositionLoadedListener {
        private var key: String? = null

        @Synchronized
        fun setKey(key: String?) {
            this.key = key
        }

        override fun onCompositionLoaded(composition: LottieComposition?) {
            if (composition != null) {
                key?.let {
                    GiftManager.instance.loadLimiter.put(it, composition)
                }
                layerProvider.lottieAnimator.play(composition)
                frameTicker.schedule()
            }
            pendingComposition = null
        }
    }

    /**
     * Lets the queue drive the Lottie view and the frame ImageView through one object. Callers
     * keep only one of the two visible at a time.
     */
    private class LottieFrameView(private val lottie: LottieAnimationView, private val frame: ImageView) {
        fun hideFrame() {
            frame.releaseDrawable()
            frame.visibility = View.GONE
        }

        fun showFrame(drawable: Drawable) {
            frame.visibility = View.VISIBLE
            frame.setImageDrawable(drawable)
        }

        fun removeListener(listener: Animator.AnimatorListener) {
            lottie.removeAnimatorListener(listener)
        }

        fun addListener(listener: Animator.AnimatorListener) {
            lottie.addAnimatorListener(listener)
        }

        /**
         * Cancelling can call onAnimationCancel on registered listeners, which is why callers
         * remove animatorListener first when switching effects.
         */
        fun stop() {
            lottie.cancelAnimation()
            lottie.visibility = View.GONE
        }

        fun setLooping(repeat: Boolean) {
            lottie.loop(repeat)
        }

        /**
         * A new composition is set at progress 0 but not started, and FrameTicker resumes it. The
         * same composition played again is rewound and restarted here directly.
         */
        fun play(composition: LottieComposition) {
            lottie.visibility = View.VISIBLE
            if (lottie.getComposition() == composition) {
                if (lottie.getProgress() != 0f) {
                    lottie.setProgress(0f)
                }
                lottie.cancelAnimation()
                lottie.resumeAnimation()
            } else {
                lottie.setComposition(composition)
                lottie.setProgress(0f)
            }
        }

        fun resume() {
            lottie.resumeAnimation()
        }

        fun isAnimating(): Boolean {
            return lottie.isAnimating()
        }

        /**
         * Destroys frame-sequence drawables before dropping them so their resources are released
         * now. A WebpAnimDrawable is stopped and its inner frame sequence destroyed.
         */
        private fun ImageView.releaseDrawable() {
            drawable?.run {
                when (this) {
                    is FrameSequenceDrawable -> {
                        if (!isDestroyed) {
                            if (Logger.isLogEnabled()) {
                                Logger.getDefault().debug("webp destroy 2")
                            }
                            destroy()
                        }
                    }
                    is WebpAnimDrawable -> {
                        stop()
                        (animDrawable as? FrameSequenceDrawable)?.run {
                            if (!isDestroyed) {
                                destroy()
                            }
                        }
                    }
                }
            }
            setImageDrawable(null)
        }
    }
}
