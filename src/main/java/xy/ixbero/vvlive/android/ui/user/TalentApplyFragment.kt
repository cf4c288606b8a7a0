/*
 * Runs a screen where the user applies for a talent category by giving a cover image, an optional
 * video, a recorded voice intro and a text description. The category comes from ObjectCache under
 * "talentType". The presenter loads any existing Gallery and calls onGalleryLoaded, which fills
 * the text field and has the picture, voice and video holders show either newly picked local files
 * from applyForm or the gallery's stored media. Images arrive through cropAfter, video through an
 * RxBus VideoSelectedEvent, and voice through the slide-up record panel and onRecordEvent. submit
 * checks applyForm against the gallery and passes it to the presenter, whose callbacks drive the
 * progress dialog and the result messages.
 */
package xy.ixbero.vvlive.android.ui.user

import android.animation.Animator
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import cn.finalteam.rxgalleryfinal.RxGalleryFinal
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageRadioResultEvent
import cn.finalteam.rxgalleryfinal.ui.RxGalleryListener
import cn.finalteam.rxgalleryfinal.ui.base.IRadioImageCheckedListener
import com.airbnb.lottie.LottieAnimationView
import com.base.ui.util.DensityUtil
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException
import java.io.File
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.base.dialog.ProgressDialog
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.media.AudioRecorder
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.media.pick.VideoPickerTypes.VideoItem
import xy.ixbero.vvlive.android.media.pick.VideoPicker
import xy.ixbero.vvlive.android.media.pick.VideoSizeFilter
import xy.ixbero.vvlive.android.model.TalentChangeEvent as TalentAppliedEvent
import xy.ixbero.vvlive.android.model2.Attachment
import xy.ixbero.vvlive.android.model2.Category
import xy.ixbero.vvlive.android.model2.Gallery
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.WebInAppActivity
import xy.ixbero.vvlive.android.ui.im.VoiceRecordHolder
import ixbero.vvlive.android.view.LabelEditLayout
import ixbero.vvlive.android.view.TextUnderliner

/**
 * Acts as the view side of UserContract: it forwards input to presenter and gets results back
 * through the Callback overrides, while also listening for gallery crop results and recorder
 * events.
 */
class TalentApplyFragment : LazyFragment(),
        View.OnClickListener,
        IRadioImageCheckedListener,
        VoiceRecordHolder.RecordEventListener,
        UserContract.Callback {

    /**
     * Set in initData; because they are lateinit, any bind call made before that throws.
     */
    private lateinit var pictureHolder: PictureHolder
    private lateinit var videoHolder: VideoHolder
    private lateinit var voiceHolder: VoiceHolder

    @BindView(R.id.graph_panel)
    lateinit var graphPanel: View
    @BindView(R.id.voice_panel)
    lateinit var voicePanel: View

    @BindView(R.id.introduce)
    lateinit var introduceText: LabelEditLayout
    @BindView(R.id.policy)
    lateinit var policy: TextView
    @BindView(R.id.commit)
    lateinit var commit: Button

    private var progressDialog: ProgressDialog? = null

    /**
     * Existing data for this category, or null until loaded or when none exists; the holders fall
     * back to it whenever applyForm has no new media.
     */
    private var gallery: Gallery? = null
    /**
     * Read from ObjectCache in onActivityCreated; isEditable reads it, so it must be set before
     * any holder click or onGalleryLoaded call.
     */
    private lateinit var talentType: Category

    private lateinit var presenter: UserContract.Presenter

    /**
     * Tracks the temporary voice file and its accepted duration across record sessions.
     */
    private val recordState = RecordState()

    override fun getLayoutId() = R.layout.layout_talent_apply

    /**
     * Returns early when no root view exists, leaving the holders uninitialised.
     */
    override fun initData() {
        val view = rootView ?: return

        ButterKnife.bind(this, view)

        pictureHolder = PictureHolder(graphPanel)
        videoHolder = VideoHolder(graphPanel)
        voiceHolder = VoiceHolder(voicePanel)

        TextUnderliner.underline(policy)
        policy.setOnClickListener(this)
        commit.setOnClickListener(this)
    }

    /**
     * Editing is locked when the category status equals 2; the image, video and voice taps, the
     * description field and the commit button all check this.
     */
    fun isEditable(): Boolean = talentType.status != 2

    override fun onClick(v: View) {
        when (v) {
            commit -> submit()
            policy -> context?.let {
                WebInAppActivity.start(it, "http://img.service.example/static/servicerules.html", "服务协议", true)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setTitle("资质")
        // Without a cached category there is nothing to apply for, so the host activity is closed.
        val obj = ObjectCache.getInstance().get("talentType") as? Category
        if (obj == null) {
            activity?.finish()
            return
        }
        setTitle("${obj.name}资质")

        talentType = obj
        // Binding with a null gallery first puts every holder in its empty state until the
        // presenter's loadTalentInfo result calls onGalleryLoaded again.
        gallery = null
        StatTracker.trackTalentApply(obj.id, obj.name)
        onGalleryLoaded(gallery)

        // Registers this fragment so cropped image results come back through cropAfter; it is
        // unregistered in onDestroyView.
        RxGalleryListener.getInstance().setRadioImageCheckedListener(this)

        presenter.setType(obj)
        presenter.start()
        presenter.loadTalentInfo()

        // Only the first video of each event is used; the subscription goes into disposable, which
        // is recreated if onDestroyView had set it to null, so it ends with the view.
        RxBus.instance
                .observeOfType(VideoPicker.VideoSelectedEvent::class.java)
                .subscribeBy {
                    onVideoSelected(it.videos[0])
                }
                .addTo(disposable ?: RxBus.createBus().also { disposable = it })
    }

    /**
     * Disposed and set to null in onDestroyView; onActivityCreated creates a fresh one the next
     * time it subscribes.
     */
    private var disposable: CompositeDisposable? = RxBus.createBus()

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the presenter, the video picker callback and the gallery listener from this
        // view as it goes away.
        presenter.stop()
        VideoPicker.instance.setCallback(null)
        disposable = disposable?.apply {
            dispose()
            clear()
        }.let { null }
        RxGalleryListener.getInstance().setRadioImageCheckedListener(null)
    }

    private fun onVideoSelected(video: VideoItem) {
        // Creates the video attachment on first selection. Picking the same path again does
        // nothing, while a new path clears id and url so the attachment carries no values from the
        // earlier file, and then the preview is rebound.
        val attachment = applyForm.video ?: Attachment().also { applyForm.video = it }
        if (attachment.localPath != video.path) {
            attachment.localPath = video.path
            attachment.id = ""
            attachment.url = ""

            videoHolder.bind(gallery)
        }
    }

    /**
     * Reuses PictureHolder's square sizing and click wiring but looks up the video views and shows
     * applyForm.video or the gallery video preview.
     */
    private inner class VideoHolder(itemView: View) : PictureHolder(itemView) {

        private val sizeFilter = VideoSizeFilter()

        /**
         * Called from the PictureHolder init block before this subclass's own fields such as
         * sizeFilter are initialised, so it may only touch itemView and the inherited views.
         */
        override fun findViews() {
            snapshot = ButterKnife.findById(itemView, R.id.video_snapshoot)
            hint = ButterKnife.findById(itemView, R.id.video_hint_panel)
        }

        override fun bind(gallery: Gallery?) {
            // A picked local video takes precedence; if applyForm.video exists but has no content,
            // the gallery video is not consulted and the empty hint is shown.
            val attachment = applyForm.video
            if (attachment != null) {
                if (attachment.hasContent()) {
                    AppComponentHolder.appc
                            .getGlideRequests()
                            .asDrawable()
                            .load(attachment.localPath)
                            .into(snapshot)

                    hint.visibility = View.GONE
                    return
                }
            } else {
                val galleryVideo = gallery?.video
                if (galleryVideo != null) {
                    AppComponentHolder.appc
                            .getGlideRequests()
                            .asDrawable()
                            .load(galleryVideo.preview)
                            .into(snapshot)

                    hint.visibility = View.GONE
                    return
                }
            }

            snapshot.setImageDrawable(null)
            hint.visibility = View.VISIBLE
        }

        /**
         * Installs the size filter as the picker callback before launching; onDestroyView clears
         * that callback again.
         */
        override fun onClick(v: View?) {
            if (v == snapshot && isEditable()) {
                VideoPicker.instance.setCallback(sizeFilter)
                VideoPicker.instance.launchPicker(context)
            }
        }
    }

    /**
     * Switches between the record prompt panel and the panel with duration, play and re-record
     * controls, and owns the player used for both local and gallery voice.
     */
    private inner class VoiceHolder(itemView: View) : View.OnClickListener {
        private val noVoicePanel: View = ButterKnife.findById(itemView, R.id.no_voice_panel)
        private val hasVoicePanel: View = ButterKnife.findById(itemView, R.id.has_voice_panel)

        private val playView: View = ButterKnife.findById(itemView, R.id.play)
        val voicePlay: LottieAnimationView = ButterKnife.findById(itemView, R.id.voice_play)
        private val timeText: TextView = ButterKnife.findById(itemView, R.id.time)

        private val reRecordButton: Button = ButterKnife.findById(itemView, R.id.re_record)

        val player = AudioEffectPlayer()

        init {
            noVoicePanel.setOnClickListener(this)
            playView.setOnClickListener(this)
            reRecordButton.setOnClickListener(this)
        }

        fun bind(gallery: Gallery?) {
            // A local recording counts only when a file exists and the OK step has created
            // applyForm.audio; otherwise the gallery voice length is shown, and with neither the
            // record prompt appears.
            if (recordState.hasFile() && applyForm.audio != null) {
                timeText.text = "${recordState.duration}\""

                noVoicePanel.visibility = View.GONE
                hasVoicePanel.visibility = View.VISIBLE
            } else {
                val voice = gallery?.voice
                if (voice != null) {
                    timeText.text = "${voice.lengthInSeconds}\""

                    noVoicePanel.visibility = View.GONE
                    hasVoicePanel.visibility = View.VISIBLE
                    return
                }

                noVoicePanel.visibility = View.VISIBLE
                hasVoicePanel.visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            when (v) {
                noVoicePanel -> {
                    if (isEditable()) {
                        showRecordView()
                    }
                }
                playView -> {
                    // Once any recording has started, play uses the local file even if it was
                    // never confirmed; otherwise the gallery voice URL is played with caching on.
                    if (recordState.hasFile()) {
                        playRecording()
                    } else {
                        gallery?.voice?.also {
                            player.load(it.url, voicePlay)
                            player.setCacheEnabled(true)
                            player.play()
                        }
                    }
                }
                reRecordButton -> {
                    if (isEditable()) {
                        showRecordView()
                    }
                }
            }
        }
    }

    /**
     * Shows the first cover image and opens the image picker on tap. The snapshot is squared after
     * layout with width = (deviceWidth - cacheSize * 3) / 2, so 1080 and 30 give (1080 - 90) / 2 =
     * 495 for both sides.
     */
    private open inner class PictureHolder(val itemView: View) : View.OnClickListener {

        lateinit var snapshot: ImageView
        lateinit var hint: View

        init {
            findViews()
            snapshot.setOnClickListener(this)
            // Deferred to a later UI-thread pass; the null check covers a view that still has no
            // layout params.
            snapshot.post(object : Runnable {
                override fun run() {
                    val layoutParams = snapshot.layoutParams
                    if (layoutParams != null) {
                        layoutParams.width = (UiConfig.deviceWidth - UiConfig.cacheSize * 3) / 2
                        layoutParams.height = layoutParams.width

                        snapshot.layoutParams = layoutParams
                        snapshot.requestLayout()
                    }
                }
            })
        }

        open fun findViews() {
            snapshot = ButterKnife.findById(itemView, R.id.snapshoot)
            hint = ButterKnife.findById(itemView, R.id.hint_panel)
        }

        /**
         * Only the first entry of applyForm.images is shown; a picked local image with content
         * wins over the gallery's firstCover URL.
         */
        open fun bind(gallery: Gallery?) {
            val list = applyForm.images
            if (list != null && list.isNotEmpty()) {
                val attachment = list[0]
                if (attachment.hasContent()) {
                    AppComponentHolder.appc.getGlideRequests().asDrawable().load(attachment.localPath).into(snapshot)
                    hint.visibility = View.GONE
                    return
                }
            }

            if (gallery != null) {
                val firstCover = gallery.firstCover
                if (firstCover != null) {
                    AppComponentHolder.appc.getGlideRequests().asDrawable().load(firstCover.url).into(snapshot)
                    hint.visibility = View.GONE
                    return
                }
            }
            snapshot.setImageDrawable(null)
            hint.visibility = View.VISIBLE
        }

        override fun onClick(v: View?) {
            if (v == snapshot && isEditable()) {
                openGalleryPicker()
            }
        }
    }

    /**
     * Passed to RxGalleryFinal as its subscriber; its onEvent does nothing, and this fragment
     * takes the image path in cropAfter.
     */
    internal class ImagePickCallback : RxBusResultDisposable<ImageRadioResultEvent>() {
        override fun onEvent(event: ImageRadioResultEvent) {}
    }

    override fun isActivityFinish() = true

    /**
     * The path is taken from result.toString(). The images list is created with one empty
     * attachment on first pick and only slot 0 is ever replaced; an unchanged path keeps id and
     * url and skips rebinding.
     */
    override fun cropAfter(result: Any?) {
        val path = result.toString()

        if (Logger.isLogEnabled()) {
            Logger.getDefault().debug("selected image path: $path")
        }

        var list = applyForm.images
        if (list == null) {
            list = ArrayList<Attachment>().also { it.add(Attachment()) }
            applyForm.images = list
        }
        val attachment = list[0]
        if (attachment.localPath != path) {
            attachment.localPath = path
            attachment.id = ""
            attachment.url = ""

            pictureHolder.bind(gallery)
        }
    }

    /**
     * Single select with cropping at compression quality 75; it does nothing when the fragment has
     * no activity.
     */
    fun openGalleryPicker() {
        val activity = activity ?: return
        RxGalleryFinal.with(activity)
                .image()
                .radio()
                .imageLoader(10)
                .crop()
                .cropCompressionQuality(75)
                .subscribe(ImagePickCallback())
                .openGallery()
    }

    /**
     * Inflated on the first showRecordView and reused; it is attached to the content frame while
     * shown and removed by ViewRemover after hiding.
     */
    private var recordView: View? = null
    /**
     * Assigned together with recordView, so it is only valid after showRecordView has run once.
     */
    private lateinit var recordHolder: VoiceRecordHolder

    /**
     * OK with nothing pressed just closes the panel. Otherwise a recording that passes
     * checkRecordDuration is stored in applyForm.audio and the panel closes, while a too short one
     * keeps it open; in both pressed cases the voice panel is rebound.
     */
    private val recordClickListener = object : VoiceRecordHolder.RecordClickListener {
        override fun onClick(view: View) {
            when (view) {
                recordHolder.reRecordButton -> {
                    // Re-record resets the holder and forgets the accepted duration; the file
                    // reference is kept and reused by the next recording.
                    recordHolder.resetToPressHint()
                    recordState.duration = 0
                }
                recordHolder.okButton -> {
                    if (!recordHolder.pressed) {
                        hideRecordView()
                        return
                    }
                    if (checkRecordDuration()) {

                        if (applyForm.audio == null) {
                            applyForm.audio = Attachment()
                        }

                        applyForm.audio?.apply {
                            // An empty path means no recording file exists, and id and url are
                            // then left as they were.
                            localPath = recordState.file?.absolutePath ?: ""
                            if (localPath.isNotEmpty()) {
                                id = ""
                                url = ""
                            }
                        }

                        hideRecordView()
                    }
                    voiceHolder.bind(gallery)
                }
            }
        }
    }

    /**
     * Adds the record panel to the activity's content frame, pinned to the bottom with a white
     * background and elevation, and slides it up over 150 ms while hiding the commit button. A
     * panel that still has a parent counts as already shown and is left alone.
     */
    fun showRecordView() {
        var view = recordView
        val contentView: FrameLayout? = activity?.findViewById(android.R.id.content)
        if (view == null) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.inc_layout_voice_record, contentView, false)

            (view.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM
            view.background = ColorDrawable(0xffffffff.toInt())
            ViewCompat.setElevation(view, DensityUtil.dp(12).toFloat())

            recordHolder = VoiceRecordHolder(view)
            recordHolder.clickListener = recordClickListener
            recordHolder.eventListener = this@TalentApplyFragment
            recordHolder.mode = VoiceRecordHolder.RecordMode.PREVIEW

            recordHolder.timeText.text = "按住"
            recordHolder.okButton.text = "确定"
            recordView = view
        } else {
            if (view.parent != null) {
                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("Already shown")
                }
                return
            }
        }

        // Resets before each show so the panel always opens at the press hint.
        recordHolder.resetToPressHint()

        // Kept invisible until the posted runnable runs, when the view has a measured height that
        // moves it fully off screen before it animates back to 0.
        view.visibility = View.INVISIBLE
        contentView?.addView(view)
        view.post(object : Runnable {
            override fun run() {
                view.translationY = view.height.toFloat()
                view.visibility = View.VISIBLE
                commit.visibility = View.GONE
                view.animate()
                        .setDuration(150L)
                        .setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationEnd(animation: Animator?) {
                                view.visibility = View.VISIBLE
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }
                        })
                        .translationY(0f)
                        .start()
            }
        })
    }

    /**
     * Slides the panel down by its own height and detaches it when done, which lets the next
     * showRecordView pass the already-shown check; the commit button comes back at once.
     */
    fun hideRecordView() {
        recordView?.also { view ->
            view.animate()
                    .setDuration(150L)
                    .translationY(view.height.toFloat())
                    .setListener(ViewRemover(view))
                    .start()
        }
        commit.visibility = View.VISIBLE
    }

    /**
     * Removes the view from its parent when the animation ends; the other callbacks do nothing.
     */
    internal class ViewRemover(private val view: View) : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator?) {
            view.parent?.also { parent ->
                if (parent is ViewGroup) {
                    parent.removeView(view)
                }
            }
        }

        override fun onAnimationRepeat(animation: Animator?) {
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationStart(animation: Animator?) {
        }
    }

    /**
     * A recorder duration below 1 gives a tip and a reset and keeps the previously accepted
     * duration; otherwise the recorder's duration is stored for VoiceHolder to display.
     */
    private fun checkRecordDuration(): Boolean {
        val recorder = AudioRecorder.instance
        if (recorder.duration < 1) {
            tip("录音过短，请重试")
            recordHolder.resetToPressHint()
            return false
        }

        recordState.duration = recorder.duration
        return true
    }

    /**
     * Handles recorder events from VoiceRecordHolder by their numeric code.
     */
    override fun onRecordEvent(event: Int) {
        when (event) {
            // 开始录音
            1 -> {
                // The temp .m4a file is chosen once and reused for every later recording in this
                // fragment.
                var file = recordState.file
                if (file == null) {
                    file = CacheDirs.getTmpFile(CacheDirs.generateUniqueName() + ".m4a")
                    recordState.file = file
                }

                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("recording to: $file")
                }

                // A start failure only shows a tip; recordState.file stays set.
                try {
                    AudioRecorder.instance.start(file.absolutePath)
                } catch (e: Exception) {
                    tip("无法录音，设备状态异常")
                }
            }
            // 录音取消
            4 -> {
                tip("录音取消")
            }
            // 录音结束
            8 -> {
                AudioRecorder.instance.stop()
            }
            // 播放录音
            16 -> {
                playRecording()
            }
        }
    }

    /**
     * Plays the local recording with caching off and playbackListener attached, so the record
     * panel's animations follow playback; nothing happens when no file exists.
     */
    private fun playRecording() {
        val file = recordState.file
        if (file != null) {
            voiceHolder.player.load(file.absolutePath, voiceHolder.voicePlay)
            voiceHolder.player.setCacheEnabled(false)
            voiceHolder.player.listener = playbackListener
            voiceHolder.player.play()
        }
    }

    private val playbackListener = object : AudioEffectPlayer.PlaybackListener {
        override fun onPlayed() {
            recordHolder.startAnimations()
        }

        override fun onFinished() {
            recordHolder.stopAnimations()
        }
    }

    /**
     * file is set when the first recording starts; duration is set only when a recording is
     * accepted and is zeroed on re-record.
     */
    internal class RecordState {
        var file: File? = null
        var duration: Long = 0

        fun hasFile() = file != null
    }

    private val applyForm = ApplyForm()

    /**
     * applyFlag counts the three fields (cover, voice, description) that can carry a change, and
     * video is not counted. With no new image, no new audio and text equal to
     * gallery.introduction, 3 - 1 - 1 - 1 = 0, so submission stops with a tip.
     */
    fun submit() {
        // 每有一项未修改就减一，减到 0 表示没有任何修改
        var applyFlag = 3
        // With no new image, a gallery cover must already exist or submission stops; voice follows
        // the same rule below.
        if (applyForm.images == null) {
            applyFlag--
            if (gallery?.firstCover == null) {
                tip("必须选择技能封面图")
                return
            }
        }

        if (applyForm.audio == null) {
            applyFlag--
            if (gallery?.voice == null) {
                tip("必须录制一段语音简介")
                return
            }
        }

        // The trimmed description is written into applyForm even when the check after it fails.
        applyForm.description = introduceText.editText.toString().trim()

        if (applyForm.description.isNullOrEmpty()) {
            tip("必须一句文字简介")
            return
        }

        // With a null gallery the non-empty description never matches, so that case always counts
        // as changed.
        if (applyForm.description == gallery?.introduction) {
            applyFlag--
        }

        if (applyFlag == 0) {
            tip("未修改内容")
            return
        }

        StatTracker.trackTalentApplySubmit(talentType.id, talentType.name)

        presenter.submit(applyForm)
    }

    override fun setPresenter(presenter: UserContract.Presenter) {
        this.presenter = presenter
    }

    /**
     * Called once with null from onActivityCreated and again with the loaded data. Besides
     * rebinding all holders, it slides the commit button down by its own height when editing is
     * locked.
     */
    override fun onGalleryLoaded(data: Gallery?) {
        gallery = data
        introduceText.editView.setText(gallery?.introduction)
        introduceText.editView.isEnabled = isEditable()
        commit.isEnabled = isEditable()
        if (!commit.isEnabled) {
            commit.animate()
                    .translationY(commit.height.toFloat())
                    .start()
        }

        pictureHolder.bind(gallery)
        voiceHolder.bind(gallery)
        videoHolder.bind(gallery)
    }

    /**
     * The progress dialog is created once and reused for every load; onApplyFinished and onError
     * dismiss it.
     */
    override fun onLoadStart() {
        var dialog: ProgressDialog? = progressDialog
        if (dialog == null) {
            dialog = ProgressDialog(context, 0, null, false, null)
            dialog.setMessage("请稍候...")
            progressDialog = dialog
        }
        dialog.show()
    }

    /**
     * A false shouldTip is handled as success: a non-cancelable dialog closes the activity on OK,
     * and a TalentAppliedEvent is posted on RxBus. Otherwise the error tip includes the API error
     * code when there is one.
     */
    override fun onApplyFinished(shouldTip: Boolean, e: Throwable?) {
        progressDialog?.dismiss()

        if (!shouldTip) {
            tip("申请成功")
            CustomDialog.Builder(context)
                    .setTitle(R.string.dialog_title_tip)
                    .setCancelable(false)
                    .setMessage("新的资质已提交，请等待审核。审核状态会通知给您，您也可以在服务资质中查看。")
                    .setPositiveButton(R.string.dialog_btn_ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            activity?.finish()
                        }
                    })
                    .show()
            RxBus.instance.post(TalentAppliedEvent())
        } else if (e is ApiException) {
            tip("提交申请出错，请稍后再试 ${e.error.errcode}")
        } else {
            tip("提交申请出错，请稍后再试")
        }
    }

    /**
     * Reports only when shouldTip is set. One API error code is skipped silently; other errors get
     * a message built from ErrorMessages, from the HTTP message and status, or from the
     * exception's userMessage.
     */
    override fun onError(shouldTip: Boolean, e: Throwable?) {
        progressDialog?.dismiss()

        if (shouldTip) {
            if (e is ApiException && e.error.errcode == 400002) {
                return
            }

            if (e is ApiException) {
                tip("资料提交失败，请重试 (${ErrorMessages.getMessage(e.error.errcode)})")
            } else if (e is HttpException) {
                tip("资料提交失败，请重试 - ${e.message()} ${e.code()}")
            } else if (e is xy.ixbero.vvlive.android.util.ErrorCodeException) {
                tip("资料提交失败，请重试 - ${e.userMessage}")
            } else {
                tip("资料提交失败，请重试")
            }
        }
    }

}
