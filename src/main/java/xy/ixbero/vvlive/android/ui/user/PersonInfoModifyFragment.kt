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
import xy.ixbero.android.base.app.BaseFragment
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.rx.addTo
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.account.AccountManager
import xy.ixbero.vvlive.android.api.ApiErrors
import xy.ixbero.vvlive.android.api.ApiException
import xy.ixbero.vvlive.android.media.AudioRecorder
import xy.ixbero.vvlive.android.media.MediaFiles
import xy.ixbero.vvlive.android.media.pick.MediaFilter
import xy.ixbero.vvlive.android.media.pick.MediaPicker
import xy.ixbero.vvlive.android.media.pick.MediaSource
import xy.ixbero.vvlive.android.model.Media
import xy.ixbero.vvlive.android.model.MediaDraft
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.net.ServerException
import xy.ixbero.vvlive.android.service.AppService
import xy.ixbero.vvlive.android.ui.Placeholders
import xy.ixbero.vvlive.android.ui.VoicePlayer
import xy.ixbero.vvlive.android.ui.Waiting
import xy.ixbero.vvlive.android.ui.im.VoiceRecordHolder
import ixbero.vvlive.android.view.LabelLayout

class PersonInfoModifyFragment : BaseFragment(), IRadioImageCheckedListener, DatePickerDialog.OnDateSetListener,
    VoiceRecordHolder.StateListener, ListSelectEditFragment.OnEditListener, PersonInfoModifyContract.ModifyView,
    TextEditFragment.OnEditListener {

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

    private val recordListener = object : VoiceRecordHolder.ActionListener {
        override fun onClick(view: View?) {
            // The same listener serves both buttons of the record panel, so the clicked view is
            // matched against each button by identity.
            if (view == recordHolder.cancelButton()) {
                recordHolder.reset()
                // Cancel discards the take and zeroes the stored duration, so VoiceHolder.bind
                // falls back to the remote voice or to the empty panel.
                voiceRecordState.setDuration(0L)
            } else if (view == recordHolder.confirmButton()) {
                if (!recordHolder.hasRecord()) {
                    hideRecordPanel()
                } else {
                    if (checkRecordLength()) {
                        if (editState.getVoice() == null) {
                            editState.setVoice(MediaDraft())
                        }
                        val voice = editState.getVoice()
                        if (voice != null) {
                            // With no recorded file the path becomes empty. The url and key are
                            // cleared only for a real local path, so a missing file never erases
                            // the remote voice reference.
                            voice.setPath(voiceRecordState.getFile()?.absolutePath ?: "")
                            if (voice.getPath().isNotEmpty()) {
                                voice.setUrl("")
                                voice.setKey("")
                            }
                        }
                        hideRecordPanel()
                    }
                    // Binding with the remote voice still shows the local take first, because
                    // VoiceHolder.bind checks voiceRecordState before its argument.
                    voiceHolder.bind(myUser.getVoice())
                    markDirty()
                }
            }
        }
    }
    private val editState = EditState()
    private val voiceRecordState = VoiceRecordState()

    private val editFragment by lazy { TextEditFragment() }
    private val listSelectEditFragment by lazy { ListSelectEditFragment() }
    private val interestList by lazy { listOf<String>() }
    private val occupationList by lazy { listOf<String>() }

    private var recordView: View? = null

    private val itemClickListener = LabelClickListener()
    private val voiceRecordCallbacks = object : VoicePlayer.PlayListener {
        override fun onPlayStart() {
            recordHolder.onPlayStarted()
        }

        override fun onPlayStop() {
            recordHolder.onPlayStopped()
        }
    }

    /**
     * Set only in onActivityCreated once a logged-in user exists. When none exists the activity
     * finishes before this is assigned, so nothing may read it after that early return.
     */
    private lateinit var myUser: User

    private val birthdayDate = BirthdayDate()

    private val waiting by lazy { Waiting(activity, "正在上传修改...") }

    private lateinit var pictureHolder: PictureHolder
    private lateinit var voiceHolder: VoiceHolder
    private lateinit var videoHolder: VideoHolder

    private lateinit var presenter: PersonInfoModifyContract.Presenter
    private lateinit var recordHolder: VoiceRecordHolder

    override fun showWaiting() {
        waiting.show()
    }

    override fun setPresenter(presenter: PersonInfoModifyContract.Presenter) {
        this.presenter = presenter
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_person_info_modify
    }

    override fun initViews() {
        val view = getRootView()
        if (view != null) {
            ButterKnife.bind(this, view)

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
     * The field written is the one whose label was clicked last, so the text editor must be opened
     * through LabelClickListener for the id to match.
     */
    override fun onTextEdited(text: String) {
        when (itemClickListener.clickedId()) {
            R.id.nickname -> {
                editState.setNickname(text)
                nickname.contentView?.text = if (text.isNullOrEmpty()) Placeholders.nickname() else text
            }
            R.id.tagline -> {
                editState.setTagline(text)
                tagline.contentView?.text = if (text.isNullOrEmpty()) Placeholders.unset() else text
            }
            R.id.school -> {
                editState.setSchool(text)
                school.contentView?.text = if (text.isNullOrEmpty()) Placeholders.unset() else text
            }
            R.id.occupation -> {
                editState.setOccupation(text)
                occupation.contentView?.text = if (text.isNullOrEmpty()) Placeholders.unset() else text
            }
            R.id.interest -> {
                editState.setInterest(text)
                interest.contentView?.text = if (text.isNullOrEmpty()) Placeholders.unset() else text
            }
        }

        markDirty()
    }

    /**
     * Only the first edit invalidates the options menu. onCreateOptionsMenu then inflates or
     * reveals the OK item, and later edits skip the redundant rebuild.
     */
    private fun markDirty() {
        if (!editState.isModified()) {
            editState.setModified(true)
            activity?.invalidateOptionsMenu()
        }
    }

    override fun isActivityFinish(): Boolean {
        return true
    }

    override fun cropAfter(`object`: Any?) {
        val path = `object`.toString()

        var holder = editState.getPicture()
        if (holder == null) {
            holder = MediaDraft()
            editState.setPicture(holder)
        }

        // Picking the same path again is a no-op and leaves the form clean. A new local path drops
        // the url and key that belonged to the previous file.
        if (holder.getPath() != path) {
            holder.setPath(path)
            holder.setUrl("")
            holder.setKey("")

            pictureHolder.bind(myUser)
            markDirty()
        }
    }

    private fun attachVideo(`object`: MediaSource.Item) {
        var holder = editState.getVideo()
        if (holder == null) {
            holder = MediaDraft()
            editState.setVideo(holder)
        }

        if (holder.getPath() != `object`.getPath()) {
            holder.setPath(`object`.getPath())
            holder.setUrl("")
            holder.setKey("")

            videoHolder.bind(myUser)
            markDirty()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val user = AccountManager.getInstance().getUser()
        if (user == null) {
            activity?.finish()
            return
        }

        setTitle("资料编辑")
        myUser = user

        // Registers this fragment with the gallery for picked-image callbacks. onDestroyView
        // unregisters it with null.
        RxGalleryListener.getInstance().setRadioImageCheckedListener(this)

        // Only the first picked item is used, and it must be a MediaSource.Item or the cast
        // throws.
        RxBus.instance.observeOfType(MediaPicker.PickedEvent::class.java)
                .subscribeBy(onNext = { attachVideo(it.getItems()[0] as MediaSource.Item) })
                .addTo(subscriptions)

        refreshViews()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu?.let {
            val ok = it.findItem(R.id.ok)
            if (editState.isModified()) {
                // The menu is inflated only on the first pass after an edit. Later passes just
                // toggle visibility, which avoids duplicating the OK item.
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

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == R.id.ok) {
            submitModify()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Callbacks from the picker, the bus and the gallery are all detached here, so none reaches
     * the fragment after its views are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        MediaPicker.getInstance().setCallback(null)

        subscriptions.dispose()
        subscriptions.clear()

        RxGalleryListener.getInstance().setRadioImageCheckedListener(null as IRadioImageCheckedListener?)
    }

    private fun refreshViews() {
        pictureHolder.bind(myUser)
        voiceHolder.bind(myUser.getVoice())
        videoHolder.bind(myUser)

        nickname.contentView?.text = orDefault(myUser.getNickname(), Placeholders.nickname())
        birthday.contentView?.text = orDefault(myUser.getBirthday(), Placeholders.unset())
        tagline.contentView?.text = orDefault(myUser.getTagline(), Placeholders.unset())
        val interests = myUser.getInterests()
        // joinToString uses ", " as the separator, so ["music","film"] shows as "music, film".
        // LabelClickListener splits on "," and trims, which recovers the same items.
        interest.contentView?.text = orDefault(if (interests != null) interests.joinToString { it } else null, Placeholders.unset())
        occupation.contentView?.text = orDefault(myUser.getOccupation(), Placeholders.unset())
        school.contentView?.text = orDefault(myUser.getSchool(), Placeholders.unset())
    }

    /**
     * Both null and "" give the fallback, so an empty server value shows the placeholder.
     */
    private fun orDefault(text: String?, fallback: String): String {
        return if (text.isNullOrEmpty()) fallback else text!!
    }

    override fun onRecordStateChanged(state: Int) {
        when (state) {
            1 -> {
                var file = voiceRecordState.getFile()
                if (file == null) {
                    // The file is created once per fragment with a fresh .m4a name. Later takes
                    // reuse that path and overwrite it.
                    file = MediaFiles.getFile(MediaFiles.newFileName() + ".m4a")
                    voiceRecordState.setFile(file)
                }

                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("recording to: $file")
                }

                try {
                    AudioRecorder.getInstance().start(file!!.absolutePath)
                } catch (e: Exception) {
                    // a failed start leaves the recorder idle
                }
            }
            4 -> showToast("录音取消")
            8 -> AudioRecorder.getInstance().stop()
            16 -> {
                playRecordedVoice()
            }
        }
    }

    private fun playRecordedVoice() {
        val file = voiceRecordState.getFile() ?: return
        val player = voiceHolder.voicePlayer()
        player.setSource(file.absolutePath, voiceHolder.animationView())
        player.setRemote(false)
        player.setPlayListener(voiceRecordCallbacks)
        player.play()
    }

    private fun checkRecordLength(): Boolean {
        val recorder = AudioRecorder.getInstance()

        // Durations under 1 are rejected, and the recorder is reset so the user can press again.
        // An accepted duration is stored for display, so 5 shows as 5".
        if (recorder.getDuration() < 1) {
            showToast("录音过短，请重试")
            recordHolder.reset()
            return false
        }

        voiceRecordState.setDuration(recorder.getDuration())
        return true
    }

    fun choosePicture() {
        openGallery()
    }

    fun showRecordPanel() {
        var view = recordView
        // Without an activity the parent is null, so the panel is inflated but never attached.
        val parent = if (activity != null) (activity!!.findViewById<View>(android.R.id.content)) as FrameLayout? else null
        // The panel is inflated once and cached in recordView. A cached panel that still has a
        // parent is already on screen, so the method returns.
        if (view == null) {
            view = LayoutInflater
                    .from(context)
                    .inflate(R.layout.inc_layout_voice_record, parent, false)
            val lp = view.layoutParams as FrameLayout.LayoutParams
            lp.gravity = Gravity.BOTTOM
            view.background = ColorDrawable(Color.WHITE)
            ViewCompat.setElevation(view, com.b.b.a.a_2.a(12).toFloat())

            recordHolder = VoiceRecordHolder(view)
            recordHolder.setActionListener(recordListener)
            recordHolder.setStateListener(this)
            recordHolder.setMode(VoiceRecordHolder.Mode.PREVIEW)
            recordHolder.hintText().text = "按住"
            recordHolder.confirmButton().text = "确定"

            recordView = view
        } else if (view.parent != null) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("Already shown")
            }
            return
        }

        recordHolder.reset()
        // The panel is added invisible and the runnable is queued on it, which keeps it hidden
        // until that runnable runs after attachment.
        view.visibility = View.INVISIBLE
        parent?.addView(view)
        view.post(VoicePostRunnable(view, this, parent))
    }

    fun hideRecordPanel() {
        val view = recordView

        if (view != null) {
            // Slides the panel down by its own height over 150 ms. The end listener receives the
            // view to finish the hide.
            view.animate()
                    .setDuration(150L)
                    .translationY(view.height.toFloat())
                    .setListener(AnimatorEndListener(view))
                    .start()
        }

        setFinishOnBack(true)
    }

    private fun setFinishOnBack(finish: Boolean) { }

    override fun onSubmitFinished(failed: Boolean, e: Throwable?) {
        // The waiting dialog is dismissed on both outcomes. Success is reported separately through
        // onSubmitSuccess.
        waiting.dismiss()
        if (!failed) {
            return
        } else {
            if (e is ApiException) {
                val code = e.getError().getCode()
                showToast("修改失败，请重试 (" + ApiErrors.messageOf(code) + ")")
            } else if (e is d.h) {
                showToast("修改失败，请重试 - " + e!!.b() + " " + e.a())
            } else if (e is ServerException) {
                showToast("修改失败，请重试 - " + e!!.getDetail())
            } else {
                showToast("修改失败，请重试")
            }
        }
    }

    fun openGallery() {
        val host = activity ?: return

        RxGalleryFinal.with(host as Context)
                .image()
                .radio()
                .crop()
                .imageLoader(10)
                .cropWithAspectRatio(512f, 512f)
                .subscribe(GalleryResultSubscriber())
                .openGallery()
    }

    fun showBirthdayPicker() {
        if (!birthdayDate.isPicked()) {
            val birth = birthday.contentView?.text.toString()
            // The label text is read only when no date has been picked yet. It must split into
            // exactly three parts, so a placeholder leaves the defaults in place.
            val ymd = birth.trim().split("-")
            if (3 == ymd.size) {
                birthdayDate.setYear(ymd[0]!!.toInt())
                // DatePickerDialog months are zero-based, so "1990-05-17" becomes year 1990, month
                // 4, day 17.
                birthdayDate.setMonth(ymd[1]!!.toInt() - 1)
                birthdayDate.setDay(ymd[2]!!.toInt())
                birthdayDate.setPicked(true)
            }
        }

        DatePickerDialog
                .newInstance(this, birthdayDate.getYear(), birthdayDate.getMonth(), birthdayDate.getDay())
                .show(childFragmentManager, "datepicker")
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        birthdayDate.setYear(year)
        birthdayDate.setMonth(monthOfYear)
        birthdayDate.setDay(dayOfMonth)
        birthdayDate.setPicked(true)

        birthday.contentView?.text = birthdayDate.toString()
        editState.setBirthday(birthdayDate.toString())
        markDirty()
    }

    override fun onSubmitSuccess() {
        showToast("上传成功")
        activity?.finish()
    }

    override fun getUser(): User {
        return myUser
    }

    private fun submitModify() {
        // Only the nickname is validated, from the label text after trimming, and it must be 1 to
        // 10 characters. The submitted data is editState, not the labels.
        val nickname = this.nickname.contentView?.text.toString().trim()
        nickname?.let {
            if (it.isEmpty() || it.length > 10) {
                showToast("请输入昵称(不得超过10个字符)")
            } else {
                presenter.submit(editState)
            }
        }

    }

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
            // Posted so the runnable runs after the image view is attached and laid out.
            snapshoot.post(PictureHolderPostRunnable(snapshoot))
        }

        open fun bind(user: User?) {
            val holder = editState.getPicture()
            // A local draft file takes precedence over the user's stored picture. With neither
            // present, the image is cleared and the hint is shown.
            if (holder != null && holder.hasFile()) {
                AppService.getInstance().images().load(holder.getPath()).centerCrop().into(snapshoot)
                hint.setVisibility(View.GONE)
            } else {
                val picture = user?.getPicture()
                if (picture != null) {
                    AppService.getInstance().images().load(picture.getUrl()).centerCrop().into(snapshoot)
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

    private inner class VoiceHolder(itemView: View) : View.OnClickListener {
        private val noVoicePanel: View
        private val hasVoicePanel: View
        private val playButton: View
        private val voicePlay: LottieAnimationView
        private val timeText: TextView
        private val reRecordButton: Button
        private val player = VoicePlayer()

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

        fun voicePlayer(): VoicePlayer {
            return player
        }

        fun bind(voice: Media?) {
            // A local take overrides the voice passed in, so a new recording is shown even when
            // the user already has a remote voice.
            if (voiceRecordState.hasRecord()) {
                timeText.text = voiceRecordState.getDuration().toString() + "\""
                noVoicePanel.visibility = View.GONE
                hasVoicePanel.visibility = View.VISIBLE
            } else {
                if (voice != null) {
                    timeText.text = voice.getDuration().toString() + "\""
                    noVoicePanel.visibility = View.GONE
                    hasVoicePanel.visibility = View.VISIBLE
                } else {
                    noVoicePanel.visibility = View.VISIBLE
                    hasVoicePanel.visibility = View.GONE
                }
            }
        }

        override fun onClick(v: View) {
            if (v === noVoicePanel) {
                showRecordPanel()
            } else if (v === playButton) {
                // The local take plays from disk with setRemote(false). Otherwise the user's
                // remote voice url is played, and nothing happens when there is none.
                if (voiceRecordState.hasRecord()) {
                    playRecordedVoice()
                } else {
                    val voice = myUser.getVoice()
                    if (voice == null) {
                        return
                    }

                    player.setSource(voice.getUrl(), voicePlay)
                    player.setRemote(true)
                    player.play()
                }
            } else if (v === reRecordButton) {
                showRecordPanel()
            }
        }
    }

    /**
     * PictureHolder's init calls findViews, so this override runs before VideoHolder's own
     * properties are initialized. videoFilter is not yet set at that point. The base init also
     * sets this instance as the click listener, which routes taps to the override below.
     */
    private inner class VideoHolder(itemView: View) : PictureHolder(itemView) {
        private val videoFilter: MediaFilter = MediaFilter()

        override fun findViews() {
            snapshoot = ButterKnife.findById(itemView, R.id.video_snapshoot)

            hint = ButterKnife.findById(itemView, R.id.video_hint_panel)
        }

        override fun bind(user: User?) {
            val holder = editState.getVideo()
            // A video draft without a file falls through to the hint and does not show the user's
            // stored video.
            if (holder != null) {
                if (holder.hasFile()) {
                    AppService.getInstance().images().load(holder.getPath()).centerCrop().into(snapshoot)
                    hint.visibility = View.GONE
                    return
                }
            } else if (user != null) {
                val videos = user.getMedias()
                // The first media of type 2 supplies the cover image.
                val video = videos?.firstOrNull { v -> v.getType() == 2 }
                if (video != null) {
                    AppService.getInstance().images().load(video.getCover()).centerCrop().into(snapshoot)
                    hint.visibility = View.GONE
                    return
                }
            }

            snapshoot.setImageDrawable(null)
            hint.visibility = View.VISIBLE
        }

        override fun onClick(v: View) {
            if (v === snapshoot) {
                showToast("视频资料尚未开放")
            }
        }

    }

    private inner class LabelClickListener : View.OnClickListener {
        private var id: Int = 0

        fun clickedId(): Int {
            return id
        }

        override fun onClick(view: View?) {
            if (view is LabelLayout) {
                id = view.id

                // Interest and occupation open the list editor, and the other labels open the
                // free-text editor. Interest is optional with at most 3 choices, and occupation is
                // required with at most 2.
                if (R.id.interest == id || R.id.occupation == id) {
                    val factory = listSelectEditFragment
                    val provider = factory.getOptions()
                    provider.setTitle(view.labelView.text)

                    if (R.id.interest == id) {
                        provider.setItems(interestList)
                        provider.setRequired(false)
                        provider.setMaxCount(3)
                    } else {
                        provider.setItems(occupationList)
                        provider.setRequired(true)
                        provider.setMaxCount(2)
                    }

                    val value = view.contentView?.text
                    if (value != null) {
                        // Each comma-separated part is matched to item indexes. Parts not in the
                        // list are dropped, and no match clears the selection.
                        val texts = value.split(",").map { it.trim() }
                        val choices = mutableListOf<Int>()
                        for (text in texts) {
                            provider.getItems().forEachIndexed { index, item ->
                                if (text == item) {
                                    choices += index
                                }
                            }
                        }

                        if (choices.isNotEmpty()) {
                            provider.setSelected(choices.toIntArray())
                        } else {
                            provider.setSelected(null as IntArray?)
                        }
                    } else {
                        provider.setSelected(null as IntArray?)
                    }

                    provider.setListener(this@PersonInfoModifyFragment)

                    listSelectEditFragment.show(activity!!)

                } else {
                    val contentText = view.contentView?.text?.toString() ?: ""

                    val provider2 = editFragment.getOptions()
                    provider2.setTitle(view.labelView.text)
                    // A placeholder shown in the label opens as an empty field, so the placeholder
                    // is never edited as a value.
                    provider2.setText(if ((Placeholders.unset() == contentText || Placeholders.nickname() == contentText)) "" else contentText)
                    provider2.setCancelable(true)
                    provider2.setListener(this@PersonInfoModifyFragment)

                    editFragment.show(activity!!)
                }
            } else {
                // A click from any other view resets the id to 0. onTextEdited then matches no
                // field.
                id = 0
            }
        }

    }
}
