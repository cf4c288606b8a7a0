/*
 * Lets the signed-in user edit their profile: text labels for nickname, birthday, school,
 * occupation, interests and tagline, plus picture, voice and video tiles. Every edit is written
 * into editState, not into myUser. The first edit calls markDirty, which rebuilds the options menu
 * so the ok item appears, and choosing ok sends editState to the presenter through submitModify.
 * The presenter answers through onLoadStart, onError and refresh, which show the waiting dialog,
 * dismiss it, and show a tip or close the activity. refreshViews, called from onActivityCreated,
 * uses the holders and bound views that initData creates, so it relies on initData having run
 * first.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import cn.finalteam.rxgalleryfinal.RxGalleryFinal
import cn.finalteam.rxgalleryfinal.ui.RxGalleryListener
import cn.finalteam.rxgalleryfinal.ui.base.IRadioImageCheckedListener
import com.airbnb.lottie.LottieAnimationView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import io.reactivex.disposables.CompositeDisposable
import com.base.ui.util.DensityUtil
import retrofit2.HttpException
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.auth.ErrorMessages as ApiErrors
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.media.AudioRecorder
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.media.pick.VideoSizeFilter
import xy.ixbero.vvlive.android.media.pick.VideoPicker
import xy.ixbero.vvlive.android.media.pick.VideoPickerTypes
import xy.ixbero.vvlive.android.model2.ImageInfo as Media
import xy.ixbero.vvlive.android.model2.Attachment
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.util.ErrorCodeException as ServerException
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer
import xy.ixbero.vvlive.android.ui.LoadingDialog
import xy.ixbero.vvlive.android.ui.im.VoiceRecordHolder
import ixbero.vvlive.android.view.LabelLayout

class PersonInfoModifyFragment : LazyFragment(), IRadioImageCheckedListener, DatePickerDialog.OnDateSetListener,
    VoiceRecordHolder.RecordEventListener, TagSelectDialog.OnConfirmListener, UserContract3.UserView,
    UserEditDialog.TextConfirmListener {

    /**
     * Holds the RxBus subscriptions. onDestroyView clears them and onDestroy disposes the
     * container itself.
     */
    private val subscriptions: CompositeDisposable = RxBus.createBus()

    @BindView(R.id.nickname)
    lateinit var nickname: LabelLayout

    @BindView(R.id.birthday)
    lateinit var birthday: LabelLayout

    @BindView(R.id.school)
    lateinit var school: LabelLayout

    @BindView(R.id.occupation)
    lateinit var occupation: LabelLayout

    @BindView(R.id.interest)
    lateinit var interest: LabelLayout

    @BindView(R.id.tagline)
    lateinit var tagline: LabelLayout

    @BindView(R.id.voice_panel)
    lateinit var voicePanel: View

    @BindView(R.id.graph_panel)
    lateinit var graphPanel: View

    /**
     * Handles the record panel's buttons. Re-record resets the panel and the stored duration. Ok
     * with nothing recorded just hides the panel. Ok after a recording that passes
     * checkRecordLength stores the file path in editState.coverSource, then hides the panel,
     * rebinds the voice tile and marks the form dirty.
     */
    private val recordListener = object : VoiceRecordHolder.RecordClickListener {
        override fun onClick(view: View?) {
            if (view == recordHolder.reRecordButton) {
                recordHolder.resetToPressHint()
                voiceRecordState.duration = 0L
            } else if (view == recordHolder.okButton) {
                if (!recordHolder.pressed) {
                    hideRecordPanel()
                } else {
                    if (checkRecordLength()) {
                        if (editState.coverSource == null) {
                            editState.coverSource = Attachment()
                        }
                        val voice = editState.coverSource
                        if (voice != null) {
                            voice.localPath = voiceRecordState.file?.absolutePath ?: ""
                            // Clears url and id only when there is a local file, so the attachment
                            // keeps only the new local path.
                            if (voice.localPath.isNotEmpty()) {
                                voice.url = ""
                                voice.id = ""
                            }
                        }
                        hideRecordPanel()
                        // Passing myUser.voice is enough here, because VoiceHolder.bind shows the
                        // local recording first whenever voiceRecordState has a file.
                        voiceHolder.bind(myUser.voice)
                        markDirty()
                    }
                }
            }
        }
    }
    /**
     * Pending changes waiting to be submitted. Field mapping used in this class: nameOverride
     * holds the nickname, signature the tagline, gender the school label, location the occupation,
     * tags the interests and remark the birthday. avatarSource, coverSource and badgeSource hold
     * the picture, voice and video attachments. verified serves as the dirty flag.
     */
    private val editState = RelationUserBuilder()
    /**
     * Recording file and its checked duration. The file is created once, in onRecordEvent(1), and
     * the same path is reused by later recordings.
     */
    private val voiceRecordState = TalentApplyFragment.RecordState()

    /**
     * Both dialogs are created on first use and then reused. Their option objects are filled in
     * again before every show.
     */
    private val editFragment by lazy { UserEditDialog() }
    private val listSelectEditFragment by lazy { TagSelectDialog() }
    private val interestList by lazy { listOf<String>() }
    private val occupationList by lazy { listOf<String>() }

    /**
     * The record panel, inflated once and kept. It counts as shown while it has a parent.
     */
    private var recordView: View? = null

    /**
     * Shared by five of the labels. It remembers which label was clicked so that onSelected knows
     * which field the confirmed text belongs to.
     */
    private val itemClickListener = LabelClickListener()
    /**
     * Drives the record panel's animations while the user's own recording is playing.
     */
    private val voiceRecordCallbacks = object : AudioEffectPlayer.PlaybackListener {
        override fun onPlayed() {
            recordHolder.startAnimations()
        }

        override fun onFinished() {
            recordHolder.stopAnimations()
        }
    }

    private lateinit var myUser: User

    /**
     * Birthday state for the date picker. month is zero-based, like the picker's monthOfYear.
     * dateSet means a date has been parsed or picked.
     */
    private val birthdayDate = PersonLiteModifyFragment.BirthDate()

    /**
     * Created on first use, so activity is read only at that point.
     */
    private val waiting by lazy { LoadingDialog(activity, "正在上传修改...") }

    private lateinit var pictureHolder: PictureHolder
    private lateinit var voiceHolder: VoiceHolder
    private lateinit var videoHolder: VideoHolder

    private lateinit var presenter: UserContract3.UserActions
    private lateinit var recordHolder: VoiceRecordHolder

    override fun onLoadStart() {
        waiting.show()
    }

    override fun setPresenter(presenter: UserContract3.UserActions) {
        this.presenter = presenter
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_person_info_modify
    }

    /**
     * Does nothing when rootView is null. Birthday gets its own lambda because it opens the date
     * picker. The other labels share itemClickListener.
     */
    override fun initData() {
        val view = rootView
        if (view != null) {
            ButterKnife.bind(this, view)

            // pictureHolder and videoHolder both wrap graphPanel, but each looks up different
            // child ids.
            voiceHolder = VoiceHolder(voicePanel)
            pictureHolder = PictureHolder(graphPanel)
            videoHolder = VideoHolder(graphPanel)

            nickname.setOnClickListener(itemClickListener)
            birthday.setOnClickListener { showBirthdayPicker() }
            tagline.setOnClickListener(itemClickListener)
            interest.setOnClickListener(itemClickListener)
            occupation.setOnClickListener(itemClickListener)
            school.setOnClickListener(itemClickListener)
        }
    }

    /**
     * Confirm callback for both the text dialog and the tag dialog, routed by the label that was
     * clicked last. The raw text goes into editState, while the label shows a placeholder when the
     * text is empty. For example, an empty tagline sets signature to "" and shows
     * UiConfig.separatorText.
     */
    override fun onSelected(text: String) {
        when (itemClickListener.clickedId()) {
            R.id.nickname -> {
                editState.nameOverride = text
                nickname.contentView?.text = if (text.isNullOrEmpty()) UiConfig.unnamedText else text
            }
            R.id.tagline -> {
                editState.signature = text
                tagline.contentView?.text = if (text.isNullOrEmpty()) UiConfig.separatorText else text
            }
            R.id.school -> {
                editState.gender = text
                school.contentView?.text = if (text.isNullOrEmpty()) UiConfig.separatorText else text
            }
            R.id.occupation -> {
                editState.location = text
                occupation.contentView?.text = if (text.isNullOrEmpty()) UiConfig.separatorText else text
            }
            R.id.interest -> {
                editState.tags = text
                interest.contentView?.text = if (text.isNullOrEmpty()) UiConfig.separatorText else text
            }
        }

        // Runs even when no branch matched, for example when clickedId() is 0.
        markDirty()
    }

    /**
     * Only the first call rebuilds the menu. Nothing in this class resets verified, so the ok item
     * stays available after the first edit.
     */
    private fun markDirty() {
        if (!editState.verified) {
            editState.verified = true
            activity?.invalidateOptionsMenu()
        }
    }

    override fun isActivityFinish(): Boolean {
        return true
    }

    /**
     * Gallery crop callback, registered in onActivityCreated. The argument's toString() is taken
     * as the cropped file path. Cropping to the same path a second time changes nothing. A new
     * path replaces the pending avatar, clears its url and id, and redraws the picture tile.
     */
    override fun cropAfter(`object`: Any?) {
        val path = `object`.toString()

        var holder = editState.avatarSource
        if (holder == null) {
            holder = Attachment()
            editState.avatarSource = holder
        }

        if (holder.localPath != path) {
            holder.localPath = path
            holder.url = ""
            holder.id = ""

            pictureHolder.bind(myUser)
            markDirty()
        }
    }

    /**
     * Same replace-only-on-new-path pattern as cropAfter, applied to badgeSource and the video
     * tile.
     */
    private fun attachVideo(`object`: VideoPickerTypes.VideoItem) {
        var holder = editState.badgeSource
        if (holder == null) {
            holder = Attachment()
            editState.badgeSource = holder
        }

        if (holder.localPath != `object`.path) {
            holder.localPath = `object`.path
            holder.url = ""
            holder.id = ""

            videoHolder.bind(myUser)
            markDirty()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed so that onCreateOptionsMenu is called at all.
        setHasOptionsMenu(true)
    }

    /**
     * With no signed-in user the activity closes, and the method returns before myUser is assigned
     * or any view is filled.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val user = UserManager.instance.user
        if (user == null) {
            activity?.finish()
            return
        }

        setTitle("资料编辑")
        myUser = user

        // Routes crop results to cropAfter. onDestroyView unregisters it.
        RxGalleryListener.getInstance().setRadioImageCheckedListener(this)

        // Only the first picked video is used.
        RxBus.instance.observeOfType(VideoPicker.VideoSelectedEvent::class.java)
                .subscribeBy(onNext = { attachVideo(it.videos[0]) })
                .addTo(subscriptions)

        refreshViews()
    }

    /**
     * The ok item is inflated only once the form is dirty. On the first invalidate after
     * markDirty, findItem returns null and verified is true, so menu_modify is inflated. Later
     * calls find the item and only toggle its visibility.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu?.let {
            val ok = it.findItem(R.id.ok)
            if (editState.verified) {
                if (ok == null) {
                    inflater.inflate(R.menu.menu_modify, it)
                } else {
                    ok.isVisible = true
                }
            } else {
                if (ok != null) {
                    ok.isVisible = false
                }
            }
        }
    }

    /**
     * Only the ok item is handled here. Every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == R.id.ok) {
            submitModify()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * clear() disposes the current subscriptions but leaves the container usable if the view is
     * created again. The final dispose() happens in onDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        VideoPicker.instance.setCallback(null)

        subscriptions.clear()

        RxGalleryListener.getInstance().setRadioImageCheckedListener(null as IRadioImageCheckedListener?)
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.dispose()
    }

    /**
     * Fills every view from the loaded user. The tiles still prefer any pending local attachment
     * in editState.
     */
    private fun refreshViews() {
        pictureHolder.bind(myUser)
        voiceHolder.bind(myUser.voice)
        videoHolder.bind(myUser)

        nickname.contentView?.text = orDefault(myUser.nickname, UiConfig.unnamedText)
        birthday.contentView?.text = orDefault(myUser.birthday, UiConfig.separatorText)
        tagline.contentView?.text = orDefault(myUser.tagline, UiConfig.separatorText)
        val interests = myUser.interests
        // joinToString uses ", " as its separator, so ["a","b"] becomes "a, b". LabelClickListener
        // later splits this on "," and trims each part to preselect the tags.
        interest.contentView?.text = orDefault(if (interests != null) interests.joinToString { it } else null, UiConfig.separatorText)
        occupation.contentView?.text = orDefault(myUser.occupation, UiConfig.separatorText)
        school.contentView?.text = orDefault(myUser.school, UiConfig.separatorText)
    }

    /**
     * Both null and "" give the fallback, for example orDefault("", "x") returns "x".
     */
    private fun orDefault(text: String?, fallback: String): String {
        return if (text.isNullOrEmpty()) fallback else text!!
    }

    /**
     * Event codes from VoiceRecordHolder. 1 starts recording into voiceRecordState.file, creating
     * a uniquely named .m4a in the temp directory if none exists. 4 shows a tip, 8 stops the
     * recorder and 16 plays the recording back. Any other value is ignored.
     */
    override fun onRecordEvent(state: Int) {
        when (state) {
            1 -> {
                var file = voiceRecordState.file
                if (file == null) {
                    file = CacheDirs.getTmpFile(CacheDirs.generateUniqueName() + ".m4a")
                    voiceRecordState.file = file
                }

                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("recording to: $file")
                }

                try {
                    AudioRecorder.instance.start(file!!.absolutePath)
                } catch (e: Exception) {
                    // a failed start leaves the recorder idle
                    tip("无法录音，设备状态异常")
                }
            }
            4 -> tip("录音取消")
            8 -> AudioRecorder.instance.stop()
            16 -> {
                playRecordedVoice()
            }
        }
    }

    /**
     * Returns when nothing has been recorded. It reuses the voice tile's player with caching
     * turned off, because the source is a local file. It also attaches voiceRecordCallbacks so the
     * record panel animates while the recording plays.
     */
    private fun playRecordedVoice() {
        val file = voiceRecordState.file ?: return
        val player = voiceHolder.voicePlayer()
        player.load(file.absolutePath, voiceHolder.animationView())
        player.setCacheEnabled(false)
        player.listener = voiceRecordCallbacks
        player.play()
    }

    /**
     * Reads the recorder's last duration. A value below 1, for example 0, shows a tip, resets the
     * panel and rejects the recording. Otherwise the duration is copied into voiceRecordState for
     * the voice tile's text.
     */
    private fun checkRecordLength(): Boolean {
        val recorder = AudioRecorder.instance

        if (recorder.duration < 1) {
            tip("录音过短，请重试")
            recordHolder.resetToPressHint()
            return false
        }

        voiceRecordState.duration = recorder.duration
        return true
    }

    fun choosePicture() {
        openGallery()
    }

    /**
     * Inflating against the content FrameLayout, without attaching, gives the view
     * FrameLayout.LayoutParams, so the cast and the bottom gravity work. The panel is set up only
     * on first use. A second call while it is still attached only logs and returns.
     */
    fun showRecordPanel() {
        var view = recordView
        val parent = if (activity != null) (activity!!.findViewById<View>(android.R.id.content)) as FrameLayout? else null
        if (view == null) {
            view = LayoutInflater
                    .from(context)
                    .inflate(R.layout.inc_layout_voice_record, parent, false)
            val lp = view.layoutParams as FrameLayout.LayoutParams
            lp.gravity = Gravity.BOTTOM
            view.background = ColorDrawable(Color.WHITE)
            ViewCompat.setElevation(view, DensityUtil.dp(12).toFloat())

            // The holder is created once together with the view and reports clicks to
            // recordListener and events to onRecordEvent.
            recordHolder = VoiceRecordHolder(view)
            recordHolder.clickListener = recordListener
            recordHolder.eventListener = this
            recordHolder.mode = VoiceRecordHolder.RecordMode.PREVIEW
            recordHolder.timeText.text = "按住"
            recordHolder.okButton.text = "确定"

            recordView = view
        } else if (view.parent != null) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("Already shown")
            }
            return
        }

        recordHolder.resetToPressHint()
        // The panel is added invisible, and the start position is set in a post. At that point its
        // height is known, so it can begin just below the screen edge without appearing in its
        // final place first.
        view.visibility = View.INVISIBLE
        parent?.addView(view)
        view.post(VoicePostRunnable(view, this, parent))
    }

    /**
     * Slides the panel down by its own height over 150 ms and passes it to
     * TalentApplyFragment.ViewRemover when the animation runs.
     */
    fun hideRecordPanel() {
        val view = recordView

        if (view != null) {
            view.animate()
                    .setDuration(150L)
                    .translationY(view.height.toFloat())
                    .setListener(TalentApplyFragment.ViewRemover(view))
                    .start()
        }

        setFinishOnBack(true)
    }

    private fun setFinishOnBack(finish: Boolean) { }

    /**
     * When the change failed, each error type adds its own detail to the tip. ApiException adds
     * the message for its errcode, HttpException adds its message and status code, and
     * ServerException adds desc.
     */
    override fun onError(failed: Boolean, e: Throwable?) {
        // The waiting dialog is dismissed on both outcomes. Success is reported separately through
        // refresh.
        waiting.dismiss()
        if (!failed) {
            return
        } else {
            if (e is ApiException) {
                val code = e.error.errcode
                tip("修改失败，请重试 (" + ApiErrors.getMessage(code) + ")")
            } else if (e is HttpException) {
                tip("修改失败，请重试 - " + e!!.message() + " " + e.code())
            } else if (e is ServerException) {
                tip("修改失败，请重试 - " + e!!.desc)
            } else {
                tip("修改失败，请重试")
            }
        }
    }

    /**
     * Opens the gallery for one image, cropped to a 512 by 512 (square) aspect ratio. Returns if
     * the fragment has no activity.
     */
    fun openGallery() {
        val host = activity ?: return

        RxGalleryFinal.with(host as Context)
                .image()
                .radio()
                .crop()
                .imageLoader(10)
                .cropWithAspectRatio(512f, 512f)
                .subscribe(TalentApplyFragment.ImagePickCallback())
                .openGallery()
    }

    /**
     * On the first open it parses the label text as year-month-day. For example, "1990-05-17"
     * gives year 1990, month 4 (zero-based) and day 17. Text that does not split into three parts
     * leaves birthdayDate as it was. After that, the stored date is used as is.
     */
    fun showBirthdayPicker() {
        if (!birthdayDate.dateSet) {
            val birth = birthday.contentView?.text.toString()
            val ymd = birth.trim().split("-")
            if (3 == ymd.size) {
                birthdayDate.year = ymd[0]!!.toInt()
                birthdayDate.month = ymd[1]!!.toInt() - 1
                birthdayDate.day = ymd[2]!!.toInt()
                birthdayDate.dateSet = true
            }
        }

        DatePickerDialog
                .newInstance(this, birthdayDate.year, birthdayDate.month, birthdayDate.day)
                .show(activity!!.fragmentManager, "datepicker")
    }

    /**
     * Marks the date as set so later opens skip parsing. The label and editState.remark both take
     * birthdayDate's string form.
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        birthdayDate.year = year
        birthdayDate.month = monthOfYear
        birthdayDate.day = dayOfMonth
        birthdayDate.dateSet = true

        birthday.contentView?.text = birthdayDate.toString()
        editState.remark = birthdayDate.toString()
        markDirty()
    }

    /**
     * Success path: shows a tip and closes the activity.
     */
    override fun refresh() {
        tip("上传成功")
        activity?.finish()
    }

    override fun getUserInfo(): User {
        return myUser
    }

    /**
     * Validates the nickname label's text, not editState. After trimming, its length must be 1 to
     * 10, so "   " shows a tip and sends nothing. On success, all of editState goes to the
     * presenter.
     */
    private fun submitModify() {
        val nickname = this.nickname.contentView?.text.toString().trim()
        nickname?.let {
            if (it.isEmpty() || it.length > 10) {
                tip("请输入昵称(不得超过10个字符)")
            } else {
                presenter.bindUser(editState)
            }
        }

    }

    /**
     * Picture tile, open so VideoHolder can reuse it with other view ids. init calls the
     * overridable findViews. VideoHolder's override only assigns the inherited fields from the
     * itemView constructor property, which is already set at that point.
     */
    private open inner class PictureHolder(val itemView: View) : View.OnClickListener {
        lateinit var snapshoot: ImageView
        lateinit var hint: View

        open fun findViews() {
            snapshoot = ButterKnife.findById(itemView, R.id.snapshoot)

            hint = ButterKnife.findById(itemView, R.id.hint_panel)
        }

        init {
            findViews()
            snapshoot.setOnClickListener(this)
            // Posted so the square sizing runs once the tile has layout params.
            snapshoot.post(PictureHolderPostRunnable(snapshoot))
        }

        /**
         * Display priority: a pending local avatar with content, then the user's headImage url,
         * otherwise an empty tile with the hint shown.
         */
        open fun bind(user: User?) {
            val holder = editState.avatarSource
            if (holder != null && holder.hasContent()) {
                AppComponentHolder.appc.getGlideRequests().load(holder.localPath).centerCrop().into(snapshoot)
                hint.setVisibility(View.GONE)
            } else {
                val picture = user?.headImage
                if (picture != null) {
                    AppComponentHolder.appc.getGlideRequests().load(picture.url).centerCrop().into(snapshoot)
                    hint.setVisibility(View.GONE)
                } else {
                    snapshoot.setImageDrawable(null)
                    hint.setVisibility(View.VISIBLE)
                }
            }
        }


        override fun onClick(v: View) {
            if (v === snapshoot) {
                choosePicture()
            }
        }
    }

    /**
     * Voice tile: shows either the empty panel or the panel with a duration and play button. Its
     * player is shared with playRecordedVoice.
     */
    private inner class VoiceHolder(itemView: View) : View.OnClickListener {
        private val noVoicePanel: View
        private val hasVoicePanel: View
        private val playButton: View
        private val voicePlay: LottieAnimationView
        private val timeText: TextView
        private val reRecordButton: Button
        private val player = AudioEffectPlayer()

        init {
            noVoicePanel = ButterKnife.findById(itemView, R.id.no_voice_panel)
            hasVoicePanel = ButterKnife.findById(itemView, R.id.has_voice_panel)
            playButton = ButterKnife.findById(itemView, R.id.play)
            voicePlay = ButterKnife.findById(itemView, R.id.voice_play)
            timeText = ButterKnife.findById(itemView, R.id.time)
            reRecordButton = ButterKnife.findById(itemView, R.id.re_record)

            noVoicePanel.setOnClickListener(this)
            playButton.setOnClickListener(this)
            reRecordButton.setOnClickListener(this)
        }

        fun animationView(): LottieAnimationView {
            return voicePlay
        }

        fun voicePlayer(): AudioEffectPlayer {
            return player
        }

        /**
         * A local recording takes priority over the given voice. Durations get a trailing quote
         * mark, so 5 is shown as 5".
         */
        fun bind(voice: Media?) {
            if (voiceRecordState.hasFile()) {
                timeText.text = voiceRecordState.duration.toString() + "\""
                noVoicePanel.visibility = View.GONE
                hasVoicePanel.visibility = View.VISIBLE
            } else {
                if (voice != null) {
                    timeText.text = voice.lengthInSeconds.toString() + "\""
                    noVoicePanel.visibility = View.GONE
                    hasVoicePanel.visibility = View.VISIBLE
                } else {
                    noVoicePanel.visibility = View.VISIBLE
                    hasVoicePanel.visibility = View.GONE
                }
            }
        }

        /**
         * Play uses the local recording when there is one. Otherwise it streams myUser.voice's url
         * with caching turned on, and does nothing if the user has no voice.
         */
        override fun onClick(v: View) {
            if (v === noVoicePanel) {
                showRecordPanel()
            } else if (v === playButton) {
                if (voiceRecordState.hasFile()) {
                    playRecordedVoice()
                } else {
                    val voice = myUser.voice
                    if (voice == null) {
                        return
                    }

                    player.load(voice.url, voicePlay)
                    player.setCacheEnabled(true)
                    player.play()
                }
            } else if (v === reRecordButton) {
                showRecordPanel()
            }
        }
    }

    /**
     * Video tile built on PictureHolder with the video view ids. Tapping it only shows a tip.
     */
    private inner class VideoHolder(itemView: View) : PictureHolder(itemView) {
        private val videoFilter: VideoSizeFilter = VideoSizeFilter()

        override fun findViews() {
            snapshoot = ButterKnife.findById(itemView, R.id.video_snapshoot)

            hint = ButterKnife.findById(itemView, R.id.video_hint_panel)
        }

        /**
         * When badgeSource exists but has no content, this falls through to the empty tile without
         * checking the album. Without badgeSource, it shows the preview of the first album entry
         * whose type equals 2.
         */
        override fun bind(user: User?) {
            val holder = editState.badgeSource
            if (holder != null) {
                if (holder.hasContent()) {
                    AppComponentHolder.appc.getGlideRequests().load(holder.localPath).centerCrop().into(snapshoot)
                    hint.visibility = View.GONE
                    return
                }
            } else if (user != null) {
                val videos = user.album
                val video = videos?.firstOrNull { v -> v.type == 2 }
                if (video != null) {
                    AppComponentHolder.appc.getGlideRequests().load(video.displayPreview).centerCrop().into(snapshoot)
                    hint.visibility = View.GONE
                    return
                }
            }

            snapshoot.setImageDrawable(null)
            hint.visibility = View.VISIBLE
        }

        override fun onClick(v: View) {
            if (v === snapshoot) {
                tip("视频资料尚未开放")
            }
        }

    }

    /**
     * Opens the dialog that matches the clicked label and stores its id for onSelected.
     */
    private inner class LabelClickListener : View.OnClickListener {
        private var id: Int = 0

        fun clickedId(): Int {
            return id
        }

        override fun onClick(view: View?) {
            if (view is LabelLayout) {
                id = view.id

                // Interest and occupation use the multi-select tag dialog. The other labels use
                // the single-line text dialog.
                if (R.id.interest == id || R.id.occupation == id) {
                    val factory = listSelectEditFragment
                    val provider = factory.options
                    provider.tip = view.labelView?.text ?: ""

                    // Interest is optional with up to 3 choices, and occupation is required with
                    // up to 2.
                    if (R.id.interest == id) {
                        provider.items = interestList
                        provider.required = false
                        provider.maxCount = 3
                    } else {
                        provider.items = occupationList
                        provider.required = true
                        provider.maxCount = 2
                    }

                    // Preselects items matching the label text. For example, "a, b" with items
                    // ["b","c","a"] gives choices [2, 0]. Placeholder text matches nothing, which
                    // leaves selectedIds null.
                    val value = view.contentView?.text
                    if (value != null) {
                        val texts = value.split(",").map { it.trim() }
                        val choices = mutableListOf<Int>()
                        for (text in texts) {
                            provider.items.forEachIndexed { index, item ->
                                if (text == item) {
                                    choices += index
                                }
                            }
                        }

                        if (choices.isNotEmpty()) {
                            provider.selectedIds = choices.toIntArray()
                        } else {
                            provider.selectedIds = null
                        }
                    } else {
                        provider.selectedIds = null
                    }

                    provider.listener = this@PersonInfoModifyFragment

                    listSelectEditFragment.show(activity!!)

                } else {
                    // Placeholder texts are turned into "" so that the edit dialog opens empty
                    // rather than showing the placeholder.
                    val contentText = view.contentView?.text?.toString() ?: ""

                    val provider2 = editFragment.getState()
                    provider2.hint = view.labelView?.text ?: ""
                    provider2.text = (if ((UiConfig.separatorText == contentText || UiConfig.unnamedText == contentText)) "" else contentText)
                    provider2.singleLine = true
                    provider2.listener = this@PersonInfoModifyFragment

                    editFragment.showDialog(activity!!)
                }
            } else {
                // A click from any other view resets the id to 0. onSelected then matches no
                // field.
                id = 0
            }
        }

    }

    /**
     * Makes a picture tile square, two to a row with the cache size as spacing, once the view has
     * layout params (as TalentApplyFragment's tiles).
     */
    private class PictureHolderPostRunnable(private val snapshoot: ImageView) : Runnable {
        /**
         * Example: deviceWidth 1080 and cacheSize 30 give (1080 - 90) / 2 = 495 for both width and
         * height.
         */
        override fun run() {
            val layoutParams = snapshoot.layoutParams
            if (layoutParams != null) {
                layoutParams.width = (UiConfig.deviceWidth - UiConfig.cacheSize * 3) / 2
                layoutParams.height = layoutParams.width
                snapshoot.layoutParams = layoutParams
                snapshoot.requestLayout()
            }
        }
    }

    /**
     * Slides the just attached record panel up from below its parent's bottom edge.
     */
    private class VoicePostRunnable(private val view: View, private val fragment: PersonInfoModifyFragment,
                                    private val parent: FrameLayout?) : Runnable {
        /**
         * Runs after layout, so height is known. Setting translationY to height puts the panel
         * just below its resting place before it is made visible and animated to 0.
         */
        override fun run() {
            view.translationY = view.height.toFloat()
            view.visibility = View.VISIBLE
            fragment.setFinishOnBack(false)
            view.animate()
                    .setDuration(150L)
                    .translationY(0f)
                    .start()
        }
    }
}
