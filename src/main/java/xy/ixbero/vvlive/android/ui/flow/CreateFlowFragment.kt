/*
 * Builds the screen for composing a new post from text, up to nine gallery images, an optional
 * voice clip and up to three tags, and hands the presenter's draft to presenter.publish.
 * onActivityReady adds a publish button to the toolbar, ties its enabled state to the content
 * sources, loads tags and sets up the picture grid. Gallery results go into pics and rebuild the
 * adapter, and a sliding bottom panel records audio into voiceRecorder's file, whose path is
 * copied into draft.video on confirm. publishFlow fills the draft from pics, text and checked
 * tags, and the presenter reports back through onLoadStart, onError or showPublishedFlow.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.animation.Animator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import cn.finalteam.rxgalleryfinal.RxGalleryFinal
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent
import cn.finalteam.rxgalleryfinal.ui.RxGalleryListener
import cn.finalteam.rxgalleryfinal.ui.base.IMultiImageCheckedListener
import com.airbnb.lottie.LottieAnimationView
import com.base.ui.util.DensityUtil
import com.google.android.flexbox.FlexboxLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.AnkoContext
import retrofit2.HttpException
import org.jetbrains.anko.appcompat.v7.themedTintedCheckedTextView
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.forEachChild
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.adapter.BaseViewHolder
import xy.ixbero.android.base.adapter.SpacingItemDecoration
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.app.hideSoftInput
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.media.AudioRecorder
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.media.CachedFile
import xy.ixbero.vvlive.android.model2.Attachment
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.model2.Tag
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer
import xy.ixbero.vvlive.android.ui.LoadingDialog
import xy.ixbero.vvlive.android.ui.im.VoiceRecordHolder

class CreateFlowFragment : LazyFragment(), IMultiImageCheckedListener, FlowContract.FlowView,
  VoiceRecordHolder.RecordEventListener {
  override fun getLayoutId() = R.layout.layout_create_flow

  /**
   * Assigned through setPresenter; as a lateinit it must be set before publishing or confirming a
   * recording, since both call getDraft.
   */
  private lateinit var presenter: FlowContract.FlowPresenter

  @BindView(R.id.pics) lateinit var picsList: RecyclerView
  private var picAdapter: PicAdapter? = null
  /**
   * Incremented once per gallery result that added at least one picture, not once per picture;
   * publishFlow stores it as the draft type and rebuilds the image list only when the two differ.
   */
  private var picCount = 0
  /**
   * Stays 0 until onActivityReady sets it to 72dp; onCreateViewHolder falls back to dip(72) while
   * it is 0.
   */
  private var thumbSize = 0

  @BindView(R.id.voice_panel) lateinit var voicePanel: View

  /**
   * Inflated on the first showRecordPanel and reused afterwards; it sits in the activity's content
   * frame while shown and is detached at the end of the hide animation.
   */
  private var recordPanel: View? = null
  /**
   * Assigned only when showRecordPanel first builds the panel; recordListener, checkRecordLength
   * and voicePlayerListener all dereference it.
   */
  private lateinit var recordHolder: VoiceRecordHolder
  private lateinit var voiceHolder: VoiceHolder

  @BindView(R.id.text) lateinit var textContent: EditText
  /**
   * Not bound by ButterKnife; onActivityReady creates it inside the toolbar.
   */
  lateinit var publish: Button
  @BindView(R.id.tags) lateinit var tagsContainer: FlexboxLayout

  /**
   * Its null path makes PicAdapter give it view type 2, the "add picture" tile; the same instance
   * is appended again on every rebuild.
   */
  private val placeholderItem = PicItem()
  /**
   * Holds only real selections; the placeholder is never added here, so size equals the number of
   * chosen pictures.
   */
  private val pics = ArrayList<PicItem>(9) // Selected pics

  private val tagClickListener = TagClickListener()

  /**
   * Built lazily, so the dialog exists only once onLoadStart or onError first touches it.
   */
  private val waiting: LoadingDialog by lazy { LoadingDialog(context, "正在发布动态...") }
  /**
   * hasFile decides whether a voice clip counts as content, and size holds the duration accepted
   * by checkRecordLength, which the voice panel displays.
   */
  private var voiceRecorder = CachedFile()
  private var recordListener: VoiceRecordHolder.RecordClickListener =
    object : VoiceRecordHolder.RecordClickListener {
      override fun onClick(view: View?) {
        // Re-record zeroes the size but keeps the file, so the next start event in onRecordEvent
        // records to the same path.
        if (view === recordHolder.reRecordButton) {
          recordHolder.resetToPressHint()
          voiceRecorder.size = 0
        } else if (view === recordHolder.okButton) {
          // If the user never pressed to record, OK only closes the panel and leaves the draft
          // unchanged.
          if (!recordHolder.pressed) {
            hideRecordPanel()
          } else {
            if (checkRecordLength()) {
              val draft = presenter.getDraft()
              // The draft's video attachment is created on demand to carry the voice clip's local
              // path.
              if (draft.video == null) {
                draft.video = Attachment()
              }
              val video = draft.video
              video?.localPath = (voiceRecorder.file?.absolutePath ?: "")
              // Once a local path is present, id and url are blanked so the attachment is
              // identified only by the new local file.
              if (video != null && video.localPath.isNotEmpty()) {
                video.id = "" // reset
                video.url = "" // reset
              }
              hideRecordPanel()
              updatePublishButton()
              voiceHolder.updateVoiceState()
            }
          }
        }
      }
    }

  override fun initData() {
    val rootView = rootView
    if (rootView != null) {
      ButterKnife.bind(this, rootView)
      voiceHolder = VoiceHolder(voicePanel)
      voiceHolder.updateVoiceState()
    }
  }

  /**
   * Enabled when any content source is present. Example: empty text, no pictures and no voice file
   * gives false, while a single picture alone gives true.
   */
  private fun updatePublishButton() {
    publish.isEnabled = textContent.text.isNotEmpty()
      || pics.isNotEmpty()
      || voiceRecorder.hasFile()
  }

  private fun loadTags() {
    // bindToLifecycle ends the subscription with the fragment, and observeOn moves delivery to the
    // main thread because addTagViews creates and adds views.
    val task = FlowState.loadFlowTags().compose(bindToLifecycle())
      .observeOn(AndroidSchedulers.mainThread())
    task.subscribeBy {
      addTagViews(it)
    }
  }

  /**
   * Each tag gets a themed CheckedTextView with 14dp side padding, and the Tag object is stored as
   * the view's tag so publishFlow can read back the checked ones.
   */
  private fun addTagViews(tags: List<Tag>) {
    val ctx = context ?: return
    for ((i, tag) in tags.withIndex()) {
      // attachToParent is false because the widget is added to tagsContainer explicitly below.
      val ui = AnkoContext.create(ctx, tagsContainer, false)
      ui.themedTintedCheckedTextView(R.style.Text_Filter_Create) {
        leftPadding = dip(14)
        rightPadding = dip(14)
      }
      val tagWidget = ui.view as CheckedTextView
      tagWidget.text = tag.tag
      tagWidget.tag = tag
      tagsContainer.addView(tagWidget)
      tagWidget.setOnClickListener(tagClickListener)
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Registers this fragment as the gallery library's multi-image listener; onDestroyView clears
    // it so the library's singleton stops referencing the fragment.
    RxGalleryListener.getInstance().setMultiImageCheckedListener(this)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    RxGalleryListener.getInstance().setMultiImageCheckedListener(null)
  }

  override fun onActivityReady(savedInstanceState: Bundle?) {
    super.onActivityReady(savedInstanceState)
    setTitle("发布动态")
    // Create Action button for toolbar
    val toolbar = activity!!.find<Toolbar>(R.id.action_bar)
    // The Anko button is added to the toolbar as a 48x28dp view aligned right and vertically
    // centred.
    publish = toolbar.button {
      id = R.id.send
      backgroundResource = R.drawable.bg_button_round_r
      minHeight = dip(32)
      minWidth = dip(32)
      text = "发布"
      textSize = 12f
      setTypeface(typeface, Typeface.NORMAL)
      layoutParams = Toolbar.LayoutParams(dip(48), dip(28)).apply {
        gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
      }
      setOnClickListener {
        publishFlow()
      }
    }

    // Non-empty text enables publishing at once; empty text falls back to updatePublishButton so
    // pictures or a voice clip can still keep it enabled.
    RxTextView.textChanges(textContent).compose(bindToLifecycle()).subscribeBy {
      if (it != null && it.isNotEmpty()) {
        publish.isEnabled = true
      } else {
        updatePublishButton()
      }
    }

    updatePublishButton()
    loadTags()

    val ctx = context!!
    // The grid starts with only the placeholder tile, in 4 columns with 6dp spacing.
    val items = ArrayList<PicItem>(10)
    items.add(placeholderItem)
    picAdapter = PicAdapter(ctx, items)
    val spacing = ctx.dip(6)
    thumbSize = ctx.dip(72)
    val gridLayoutManager = GridLayoutManager(ctx, 4)
    picsList.setLayoutManager(gridLayoutManager)
    picsList.setAdapter(picAdapter)
    picsList.addItemDecoration(SpacingItemDecoration(spacing, 4))
    // Posted to run after the current layout pass, moving focus off the text box onto the publish
    // button.
    textContent.post {
      textContent.clearFocus()
      publish.requestFocus()
    }

    StatTracker.trackFlowPublish()
  }

  /**
   * Rebuilds the grid as the selected pictures followed by the placeholder while fewer than 9
   * items exist. Example: 8 pictures give 9 items including the add tile, while 9 pictures give 9
   * items and no add tile.
   */
  private fun resetPicAdapterItems() {
    val picAdapter = picAdapter
    if (picAdapter != null) {
      picAdapter.clear()
      if (pics.isNotEmpty()) {
        picAdapter.addItems(pics)
      }
      if (picAdapter.itemCount < 9) {
        picAdapter.addItem(placeholderItem)
      }
    }
    updatePublishButton()
  }

  private fun openGalleryPicker() {
    val act = activity ?: return
    // maxSize limits the pick to the free slots, e.g. with 3 pictures already chosen at most 6
    // more can be selected.
    RxGalleryFinal.with(act).image().multiple().maxSize(9 - pics.size).imageLoader(10)
      .subscribe(object : RxBusResultDisposable<ImageMultipleResultEvent>() {
        override fun onEvent(event: ImageMultipleResultEvent?) {
          event?.let {
            val selected = event.result
            selected?.let {
              val newItems = selected.map {
                val pathItem = PicItem()
                pathItem.path = it.originalPath
                pathItem
              }
              // An empty selection leaves pics, picCount and the grid untouched.
              if (newItems.isNotEmpty()) {
                pics.addAll(newItems)
                picCount++
                resetPicAdapterItems()
              }
            }
          }
        }
      }).openGallery()
  }

  override fun selectedImg(t: Any?, isChecked: Boolean) {
  }

  override fun selectedImgMax(t: Any?, isChecked: Boolean, maxSize: Int) {
  }

  private class PicItem {
    var path: String? = null
  }

  /**
   * Tile that shows the add icon and opens the gallery picker when tapped.
   */
  private inner class AddPicViewHolder(itemView: View) :
    BaseViewHolder<PicItem>(itemView), View.OnClickListener {
    private val iconView: ImageView = itemView.findViewById(R.id.icon) as ImageView

    init {
      itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
      openGalleryPicker()
    }

    override fun bind(item: PicItem, position: Int) {
      iconView.setImageResource(R.mipmap.ic_flow_pic_add)
    }
  }

  /**
   * Tile that loads the picture's path with the app's Glide requests, resized to 72dp and
   * centre-cropped.
   */
  private inner class PicViewHolder(itemView: View) :
    BaseViewHolder<PicItem>(itemView), View.OnClickListener {

    private val picView: ImageView = itemView.findViewById(R.id.pic) as ImageView
    private val imageLoader = AppComponentHolder.appc.getGlideRequests()

    init {
      itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {}

    override fun bind(item: PicItem, position: Int) {
      imageLoader.load(item.path)
        .override(picView.context.dip(72), picView.context.dip(72))
        .centerCrop()
        .into(picView)
    }
  }

  private inner class PicAdapter(ctx: Context, items: MutableList<PicItem>?) : BaseRecyclerAdapter<PicItem, BaseViewHolder<PicItem>>(ctx, items) {
    /**
     * Items with a null or empty path get type 2 (the placeholder) and all others type 1;
     * onCreateViewHolder and onBindViewHolder cast holders based on these same numbers.
     */
    override fun getItemViewType(position: Int): Int {
      val item = getItem(position)
      return if (item != null && item.path.isNullOrEmpty()) {
        2 // "add picture" placeholder
      } else {
        1
      }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<PicItem>, position: Int) {
      val item = getItem(position) ?: return
      if (holder.itemViewType == 2) {
        val picHolder = holder as AddPicViewHolder
        picHolder.bind(item, position)
      } else {
        val picHolder = holder as PicViewHolder
        picHolder.bind(item, position)
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<PicItem> {
      // Cells use thumbSize once it is set and 72dp before that.
      val size = if (thumbSize > 0) { thumbSize } else { this.context.dip(72) }
      if (viewType == 1) {
        val ui = AnkoContext.create(this.context, parent, false)
        ui.frameLayout {
          imageView {
            id = R.id.pic
            scaleType = ImageView.ScaleType.FIT_XY
          }.lparams(size, size)
        }

        val itemWidget = ui.view
        // With a known thumbSize the cell root gets fixed RecyclerView params, so every cell is a
        // thumbSize square.
        if (thumbSize > 0) {
          itemWidget.layoutParams = RecyclerView.LayoutParams(thumbSize, thumbSize)
        }
        return PicViewHolder(itemWidget)
      }
      val ui = AnkoContext.create(this.context, parent, false)
      ui.frameLayout {
        imageView {
          id = R.id.icon
          scaleType = ImageView.ScaleType.FIT_XY
        }.lparams(size, size)
      }

      val itemWidget = ui.view
      if (thumbSize > 0) {
        itemWidget.layoutParams = RecyclerView.LayoutParams(thumbSize, thumbSize)
      }
      return AddPicViewHolder(itemWidget)
    }
  }

  /**
   * Counts checked tags and refuses a fourth. Example: with 3 checked, tapping an unchecked tag
   * shows the tip and leaves it unchecked, while tapping a checked tag unchecks it and drops the
   * count to 2.
   */
  private inner class TagClickListener : View.OnClickListener {
    private var selectedCount: Int = 0
    private val maxTagCount = 3

    override fun onClick(v: View?) {
      if (v is CheckedTextView) {
        val newSelected = if (!v.isChecked()) true else false
        if (newSelected && selectedCount >= maxTagCount) {
          tip("最多只能选" + maxTagCount + "个标签")
          return
        }
        v.setChecked(newSelected)
        if (newSelected) {
          selectedCount++
        } else {
          selectedCount--
        }
      }
    }
  }

  /**
   * The button is disabled first so repeated taps cannot start a second publish; onError turns it
   * back on.
   */
  private fun publishFlow() {
    if (publish.isEnabled) {
      publish.setEnabled(false)
      val flow = presenter.getDraft()
      flow.text = textContent.text.toString().trim()
      // The draft's image list is rebuilt from pics only when picCount differs from the stored
      // type; the non-null assertion relies on every entry in pics having a path.
      if (picCount != flow.type) {
        flow.type = picCount
        val images = pics.map {
          val attachment = Attachment()
          attachment.localPath = it.path!!
          attachment
        }
        flow.images = images.toMutableList()
      }

      if (!flow.hasContent()) {
        tip("您还没有添加内容!")
      } else {
        // Collect the checked tags
        var tags: ArrayList<String>? = null
        (tagsContainer as ViewGroup).forEachChild { view ->
          if (view is CheckedTextView) {
            if (view.isChecked && view.tag is Tag) {
              if (tags == null) {
                tags = ArrayList<String>(3)
              }
              (view.tag as? Tag)?.let {
                tags?.add(it.tag)
              }
            }
          }
        }
        flow.tags = tags
        presenter.publish(flow)
      }
    }
  }

  override fun onLoadStart() {
    waiting.show()
  }

  override fun setPresenter(presenter: FlowContract.FlowPresenter) {
    this.presenter = presenter
  }

  /**
   * Dismisses the dialog and re-enables publishing, then picks the message by exception type: an
   * ApiException's error code goes through ErrorMessages, an HttpException shows its message and
   * status code, an ErrorCodeException shows its user message, and anything else gets a generic
   * text.
   */
  override fun onError(needNotify: Boolean, e: Throwable?) {
    waiting.dismiss()
    publish.isEnabled = true
    if (needNotify) {
      if (e is ApiException) {
        val error = e.error.errcode
        tip("发布失败 (" + ErrorMessages.getMessage(error) + ")")
      } else if (e is HttpException) {
        tip("发布失败 - " + e.message() + " " + e.code())
      } else if (e is xy.ixbero.vvlive.android.util.ErrorCodeException) {
        tip("发布失败 - " + e.userMessage)
      } else {
        tip("发布失败")
      }
    }
  }

  /**
   * Stores the published post in ObjectCache under "flowCreated" before navigating back.
   */
  override fun showPublishedFlow(flow: Post) {
    StatTracker.trackFlowPublishSuccess()
    tip("发布成功!")
    ObjectCache.getInstance().put("flowCreated", flow)
    (activity as? LifecycleActivity)?.onNavigateBack()
  }

  /**
   * Switches between the empty and filled voice panels; the empty panel opens the record panel,
   * play replays the clip, and the re-record button is relabelled and acts as delete.
   */
  private inner class VoiceHolder(itemView: View) : View.OnClickListener {
    val noVoicePanel: View
    val hasVoicePanel: View
    val playButton: View
    val voicePlayAnim: LottieAnimationView
    val timeText: TextView
    val reRecordButton: Button
    val player = AudioEffectPlayer()

    init {
      noVoicePanel = ButterKnife.findById<View>(itemView, R.id.no_voice_panel)
      hasVoicePanel = ButterKnife.findById<View>(itemView, R.id.has_voice_panel)
      playButton = ButterKnife.findById<View>(itemView, R.id.play)
      voicePlayAnim = ButterKnife.findById<LottieAnimationView>(itemView, R.id.voice_play)
      timeText = ButterKnife.findById<TextView>(itemView, R.id.time)
      reRecordButton = ButterKnife.findById<Button>(itemView, R.id.re_record)
      noVoicePanel.setOnClickListener(this)
      playButton.setOnClickListener(this)
      reRecordButton.setOnClickListener(this)
      reRecordButton.setText("删除语音")
    }

    // Shows the recorded length, or the empty panel when nothing is recorded
    fun updateVoiceState() {
      if (voiceRecorder.hasFile()) {
        timeText.setText(voiceRecorder.size.toString() + "\"")
        noVoicePanel.setVisibility(View.GONE)
        hasVoicePanel.setVisibility(View.VISIBLE)
      } else {
        noVoicePanel.setVisibility(View.VISIBLE)
        hasVoicePanel.setVisibility(View.GONE)
      }
    }

    override fun onClick(view: View?) {
      if (view === noVoicePanel) {
        showRecordPanel()
      } else if (view === playButton) {
        if (voiceRecorder.hasFile()) {
          playVoiceRecording()
        }
      } else if (view === reRecordButton) {
        // Deleting resets the recorder and drops draft.video so the clip is not published; the
        // button state is re-evaluated either way.
        if (voiceRecorder.hasFile()) {
          voiceRecorder.reset()
          presenter.getDraft().video = null
          updateVoiceState()
        }
        updatePublishButton() // Re-evaluate after reset
      }
      // Every click in the voice panel also hides the soft keyboard.
      textContent.hideSoftInput()
    }
  }

  /**
   * Event 1 starts recording, 4 reports a cancel, 8 stops the recorder and 16 plays the clip back.
   * On start an existing file is reused, otherwise a uniquely named .m4a temp file is created, and
   * a failure to start only shows a tip.
   */
  override fun onRecordEvent(event: Int) {
    when (event) {
      1 -> { // start recording
        var file = voiceRecorder.file
        if (file == null) {
          file = CacheDirs.getTmpFile(CacheDirs.generateUniqueName() + ".m4a")
          voiceRecorder.file = file
        }
        if (Logger.isLogEnabled()) {
          Logger.getDefault().debug("recording to: " + file)
        }
        try {
          AudioRecorder.instance.start(file.absolutePath)
        } catch (e: Exception) {
          tip("无法录音，设备状态异常")
        }

      }
      4 -> tip("录音取消")
      8 -> AudioRecorder.instance.stop() // stop recording
      16 -> playVoiceRecording()
    }
  }

  /**
   * The clip is loaded together with the panel's Lottie view, with caching off, and
   * voicePlayerListener drives recordHolder's animations during playback.
   */
  private fun playVoiceRecording() {
    val file = voiceRecorder.file
    if (file != null) {
      val player = voiceHolder.player
      player.load(file.absolutePath, voiceHolder.voicePlayAnim)
      player.setCacheEnabled(false)
      player.listener = voicePlayerListener
      player.play()
    }
  }

  private val voicePlayerListener = object : AudioEffectPlayer.PlaybackListener {
    override fun onPlayed() {
      recordHolder.startAnimations()
    }

    override fun onFinished() {
      recordHolder.stopAnimations()
    }
  }

  /**
   * Rejects a duration below 1 and resets the panel. Example: duration 0 shows the tip and returns
   * false; duration 5 sets voiceRecorder.size to 5 and returns true.
   */
  private fun checkRecordLength(): Boolean {
    val recorder = AudioRecorder.instance
    if (recorder.duration < 1) {
      tip("录音过短，请重试")
      recordHolder.resetToPressHint()
      return false
    }
    voiceRecorder.size = recorder.duration
    return true
  }

  /**
   * The panel is inflated once against the content frame, pinned to the bottom with a white
   * background and 12dp elevation, and its holder is set to PREVIEW mode. A panel that still has a
   * parent is already shown, so the call returns early.
   */
  fun showRecordPanel() {
    var recordPanel = this.recordPanel
    val act = activity
    val root = act?.find<FrameLayout>(android.R.id.content)
    if (recordPanel == null) {
      recordPanel = LayoutInflater
        .from(context).inflate(R.layout.inc_layout_voice_record, root, false)
      (recordPanel.layoutParams as android.widget.FrameLayout.LayoutParams)
        .gravity = Gravity.BOTTOM
      recordPanel.setBackground(ColorDrawable(0xffffffff.toInt()))
      ViewCompat.setElevation(recordPanel, DensityUtil.dp(12).toFloat())
      recordHolder = VoiceRecordHolder(recordPanel)
      recordHolder.clickListener = recordListener
      recordHolder.eventListener = this
      recordHolder.mode = VoiceRecordHolder.RecordMode.PREVIEW
      recordHolder.timeText.setText("按住")
      recordHolder.okButton.setText("确定")
      this.recordPanel = recordPanel
    } else {
      if (recordPanel.parent != null) {
        if (Logger.isLogEnabled()) Logger.getDefault().debug("Already shown")
        return
      }
    }
    recordHolder.resetToPressHint()
    // It is added invisible so it gets laid out and measured without flashing at its final
    // position before the slide-in.
    recordPanel.setVisibility(View.INVISIBLE)
    root?.addView(recordPanel)
    recordPanel.post(ShowRecordPanelRunnable(recordPanel))
  }

  /**
   * Slides the panel down by its own height over 150ms; RemoveViewOnEndListener then detaches it,
   * which lets showRecordPanel attach the same view again.
   */
  fun hideRecordPanel() {
    val recordPanel = this.recordPanel ?: return
    recordPanel.animate().setDuration(150).translationY(recordPanel.height.toFloat())
      .setListener(RemoveViewOnEndListener(recordPanel))
      .start()
  }

  /**
   * Only the end of the animation matters: the view is removed from its parent so it can be
   * reused.
   */
  private class RemoveViewOnEndListener : Animator.AnimatorListener {
    private val view: View

    constructor(view: View) {
      this.view = view
    }

    override fun onAnimationStart(animation: Animator?) {

    }

    override fun onAnimationEnd(animation: Animator?) {
      val view = view
      val parent = view.parent
      if (parent != null && parent is ViewGroup) {
        parent.removeView(view)
      }
    }

    override fun onAnimationCancel(animation: Animator?) {

    }

    override fun onAnimationRepeat(animation: Animator?) {

    }
  }

  /**
   * Runs after layout so the height is measured, starts the panel one full height below its place,
   * and animates it up to 0 over 150ms.
   */
  private class ShowRecordPanelRunnable(private val view: View) : Runnable {

    override fun run() {
      val view = view
      view.translationY = view.height.toFloat()
      view.visibility = View.VISIBLE
      view.animate().setDuration(150)
        .setListener(object : Animator.AnimatorListener {
          override fun onAnimationStart(animation: Animator?) {

          }

          override fun onAnimationEnd(animation: Animator?) {
            view.visibility = View.VISIBLE
          }

          override fun onAnimationCancel(animation: Animator?) {

          }

          override fun onAnimationRepeat(animation: Animator?) {

          }
        })
        .translationY(0f)
        .start()
    }
  }

}
