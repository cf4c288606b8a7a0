/*
 * Shows one feed post with its comment thread, plus a reply bar that takes typed text or a
 * recorded voice clip. The fragment is the view half of a presenter contract: onActivityReady
 * builds the adapter and list, then starts the presenter, which calls back into showFlow,
 * showComments and the other show and remove methods to fill the list. The adapter holds the post
 * as a single header item at position 0 with comments after it, and the decorations and click
 * handlers branch on the view types 1 and 2 that it assigns. The voice panel is inflated from a
 * ViewStub on first use. recordHolder, recorder and the reply target replyTo tie recording,
 * playback and sending together in sendReplyText.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.airbnb.lottie.LottieAnimationView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import retrofit2.HttpException
import org.jetbrains.anko.dip
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.adapter.BaseViewHolder
import xy.ixbero.android.base.app.AttachListener
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.hideSoftInput
import xy.ixbero.android.base.app.showSoftInput
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.rx.disposeIfNotDisposed
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.supplier.Supplier
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.media.AudioRecorder
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.media.CachedFile
import xy.ixbero.vvlive.android.model2.ImageInfo
import xy.ixbero.vvlive.android.model2.Moment
import xy.ixbero.vvlive.android.model2.Post
import xy.ixbero.vvlive.android.enums.ShareInfo
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.BottomOptionsDialogFragment
import xy.ixbero.vvlive.android.ui.LoadMoreScrollListener
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.ShareAdapter
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.AudioEffectPlayer as VoiceEffect
import xy.ixbero.vvlive.android.ui.LoadingDialog as Waiting
import xy.ixbero.vvlive.android.ui.im.PreviewActivity
import xy.ixbero.vvlive.android.ui.im.VoiceRecordHolder
import xy.ixbero.vvlive.android.ui.user.BlackListPresenterImpl
import xy.ixbero.vvlive.android.ui.user.ReportActivity
import xy.ixbero.vvlive.android.ui.user.BlacklistDialogView
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.user.UserCache
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.util.ErrorCodeException as MessageException
import xy.ixbero.vvlive.android.util.animateLayout
import ixbero.vvlive.android.view.AvatarView
import ixbero.vvlive.android.view.ViewStateSwitcher as BackgroundSwitcher
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout
import xy.ixbero.vvlive.android.ui.flow.FlowingContract.FlowItem

class FlowDetailFragment : LazyFragment(), AttachListener, FlowContracts.FlowListView, VoiceRecordHolder.RecordEventListener {

    /**
     * The one holder for the post header. showFlow creates it once, and
     * CommentAdapter.onCreateViewHolder returns this same instance for every view type 1 request.
     */
    private var headerHolder: FlowViewHolder2? = null
    /**
     * Item wrapping the post for the header row. It is non-null only after showFlow has run, and
     * onDestroyView stops the presenter only when it is set.
     */
    private var flowItem: FlowItem? = null
    /**
     * One-shot flag read from ObjectCache in onActivityReady. When true, the first showComments
     * call focuses the reply box, opens the keyboard and then clears the flag.
     */
    private var toComment: Boolean = false
    /**
     * Comment being answered, or null for a comment on the post itself; it is written only through
     * updateReplyHint and consumed by sendReplyText.
     */
    private var replyTo: Moment? = null // update from comment

    @BindView(R.id.list)
    lateinit var list: RecyclerView
    @BindView(R.id.send)
    lateinit var send: Button
    @BindView(R.id.replay)
    lateinit var replayEdit: EditText
    @BindView(R.id.voice)
    lateinit var voiceToggle: ImageButton
    @BindView(R.id.refresh)
    lateinit var refresher: SwipeRefreshLoadingStateLayout

    /**
     * Root of the inflated voice panel. It stays null until showVoicePanel inflates recodeStub, so
     * every reader checks for null first.
     */
    private var voicePanel: View? = null
    @BindView(R.id.voice_replay_stub)
    lateinit var recodeStub: ViewStub
    /**
     * Assigned only in showVoicePanel, so recordListener, voiceEffectListener, sendVoice and
     * checkRecordLength must not run before the panel has been shown once, or the lateinit read
     * throws.
     */
    private lateinit var recordHolder: VoiceRecordHolder

    /**
     * Set through setPresenter. onActivityReady calls presenter.start(), so the presenter must be
     * set before that point or the lateinit read throws.
     */
    lateinit var presenter: FlowContracts.FlowListPresenter
        private set

    override fun setPresenter(presenter: FlowContracts.FlowListPresenter) {
        this.presenter = presenter
    }

    /**
     * Swaps the voice toggle between its two images; showVoicePanel sets it active and
     * hideVoicePanel sets it inactive.
     */
    private val voiceBgSwitch: BackgroundSwitcher by lazy {
        BackgroundSwitcher(voiceToggle, intArrayOf(R.mipmap.ic_voice_rec_collapse, R.mipmap.ic_voice_rec_stretch), true)
    }
    /**
     * Built on first use from the report menu option; reading context with !! throws if the
     * fragment is detached at that moment.
     */
    private val simpleRelationView: BlacklistDialogView by lazy {
        BlacklistDialogView(context!!).apply { BlackListPresenterImpl(this) }
    }
    private lateinit var adapter: CommentAdapter

    override fun getLayoutId(): Int {
        return R.layout.layout_flow_detail
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {
        var view = this.rootView
        if (view != null) {
            ButterKnife.bind(this, view)
            refresher.setColorSchemeColors(ContextCompat.getColor(view.context, R.color.colorPrimary))
            // Pull-to-refresh is turned off, so the refresher only shows the loading state driven
            // by onLoadStart and onError.
            refresher.isEnabled = false

            // Every editor action returns true, so the IME event is always consumed, but only send
            // and done trigger sendReplyText.
            replayEdit.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId: Int, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    sendReplyText()
                }
                true
            })

            // Enables send for any non-empty text, including whitespace only; sendReplyText trims
            // the text and ignores such input. bindToLifecycle ties the subscription to the
            // fragment's lifecycle.
            RxTextView.textChanges(replayEdit).compose(bindToLifecycle<CharSequence>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onNext = {
                        send.setEnabled(it != null && it.length != 0)
                    })
            send.setOnClickListener { _ ->
                sendReplyText()
            }

            voiceToggle.setOnClickListener { _ ->
                toggleVoicePanel()
            }

            // A press on the text box closes the voice panel. Returning false lets the EditText
            // still take focus and place the cursor.
            replayEdit.setOnTouchListener({ _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    hideVoicePanel()
                }
                false
            })
            // Touching the list closes the keyboard and the voice panel without consuming the
            // touch, so scrolling keeps working.
            list.setOnTouchListener(KeyboardDismissListener())
        }
    }

    /**
     * Loading controller handed out by getLoadingController; it drives a modal publishing dialog
     * rather than the list's refresh state.
     */
    private val publishProgress: ErrorHandler = PublishProgressListener()

    override fun getLoadingController(): ErrorHandler {
        return publishProgress
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    /**
     * Ends the refresh state, then on error picks the tip by exception type. ApiException shows
     * the text ErrorMessages maps from errcode, HttpException shows its message and status code,
     * MessageException shows its userMessage, and anything else gets a generic tip.
     */
    override fun onError(isError: Boolean, error: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, isError, adapter)

        if (isError) {
            if (error is ApiException) {
                var errcode = error.error.errcode
                tip("请求异常 (" + ErrorMessages.getMessage(errcode) + ")")
            } else if (error is HttpException) {
                tip("请求异常 - " + error.message() + " " + error.code())
            } else if (error is MessageException) {
                tip("请求异常 - " + error.userMessage)
            } else {
                tip("请求异常")
            }
        }
    }

    override fun onActivityReady(bundle: Bundle?) {
        super.onActivityReady(bundle)

        setTitle("动态详情")
        // The host activity must be a Supplier whose value is a FlowVisitor. The as cast throws
        // for any other non-null type, and a null value finishes the activity.
        val supplier = activity as? Supplier<*>
        val visitor = supplier?.get() as FlowVisitor?

        if (visitor == null) {
            activity?.finish()
            return
        }

        // The flag travels through the process-wide ObjectCache under "toComment"; a missing or
        // non-Boolean value counts as false.
        val cached = ObjectCache.getInstance().get("toComment")
        toComment = cached as? Boolean ?: false
        visitor.visitDetail(this)

        var context = context!!

        // The adapter and list are set up before presenter.start(), because presenter callbacks
        // such as showFlow and showComments use the lateinit adapter.
        adapter = CommentAdapter(context, ArrayList<FlowItem>(16))

        list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        list.setAdapter(adapter)
        list.addItemDecoration(DividerDecoration())
        (list.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        // Loads further pages of comments as the list is scrolled toward its end; see
        // ScrollLoadListener.
        list.addOnScrollListener(ScrollLoadListener())

        presenter.start()

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_flow_detail, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) {
            return false
        }
        // The options depend on whether the current user published the post: owners get share and
        // delete, others get share and report. The callback receives the index of the tapped
        // option, or closeButton when the sheet is dismissed.
        if (item.itemId == R.id.more) {
            val fm = fragmentManager ?: return false
            val visible = UserManager.instance.isCurrentUser(presenter.flow.publisher)
            val options = if (visible) listOf("分享此条动态", "删除动态") else listOf("分享此条动态", "举报此动态")
            BottomOptionsDialogFragment.Builder().setOptions(options)
                    .setCallback {
                        when (it) {
                            android.R.id.closeButton -> Unit
                            0 -> presenter.sharePost()
                            // Ownership is checked again when the option is picked. Index 1 maps
                            // to the delete confirmation for the owner and to a report for anyone
                            // else.
                            1 -> if (UserManager.instance.isCurrentUser(presenter.flow.publisher)) {
                                showDeleteConfirm(it)
                            } else {
                                handleReportAction(it)
                            }
                        }
                    }
                    .show(fm)
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showDeleteConfirm(it: Int) {
        // Only the positive button calls presenter.deletePost; the negative button just closes the
        // dialog.
        CustomDialog.Builder(context).setTitle(R.string.dialog_title_tip).setMessage("确定删除本条动态?").setPositiveButton(R.string.dialog_btn_confirmed) { _, _ ->
            presenter.deletePost()
        }.setNegativeButton(R.string.dialog_btn_cancel, null).show()
    }

    private fun handleReportAction(it: Int) {
        // Index 1 is the report entry in the non-owner menu. It reports the post by its id with
        // the target type "post".
        when (it) {
            1 -> simpleRelationView.reportTarget("post", presenter.flow.id, presenter.flow)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // flowItem is set once showFlow has run, so the presenter is stopped only after it has
        // delivered a post.
        if (flowItem != null) {
            presenter.stop()
        }
    }

    override fun onHostDestroy(activity: Activity?) {

    }

    override fun showComments(data: List<Moment>) {
        // Comments are appended after what is already in the adapter, so the header stays at
        // position 0 and each page extends the list; the whole list is then redrawn.
        adapter.addItems(data.map { FlowItem(it) })
        adapter.notifyDataSetChanged()

        if (toComment) {
            toComment = false
            // Focus comes first, and the keyboard is shown on the next frame via post, after the
            // focus change has been applied.
            replayEdit.requestFocus()
            replayEdit.post { replayEdit.showSoftInput() }
        }
    }

    override fun showFlow(flow: Post) {
        // The header holder is built once per fragment from the first post delivered; later calls
        // only refresh it. The layout follows imageCount: 0 or less uses the plain layout, 1 a
        // single picture, 2 the two-image layout, and 3 or more the grid. For example, imageCount
        // 5 gives viewType 3 and a NineCellViewHolder.
        if (headerHolder == null) {
            var viewType: Int
            var count = flow.imageCount
            if (count <= 0) {
                viewType = 0
            } else if (count == 1) {
                viewType = 1
            } else if (count == 2) {
                viewType = 2
            } else {
                viewType = 3
            }
            var inflater = LayoutInflater.from(context)
            headerHolder = when(viewType) {
                1 -> PictureViewHolder(inflater.inflate(R.layout.item_flowing_1, list, false))
                2 -> FlowViewHolder(inflater.inflate(R.layout.item_flowing_2, list, false))
                3 -> NineCellViewHolder(inflater.inflate(R.layout.item_flowing_mutil, list, false))
                else -> FlowViewHolder2(inflater.inflate(R.layout.item_flowing, list, false))
            }

            // The header shows the full, expanded post with a follow button. Its avatar, name,
            // follow, like, comment and play clicks all go to itemClickListener.
            headerHolder?.clickListener = itemClickListener
            headerHolder?.collapsed = false
            headerHolder?.followEnabled = true
            headerHolder?.inAppStyle = true

            flowItem = FlowItem(flow)
        }

        // If position 0 already holds this header item, it is only rebound. Otherwise the header
        // is inserted at 0, ahead of any comments already loaded.
        if (adapter.getItem(0) == flowItem) {
            adapter.notifyItemChanged(0)
        } else {
            adapter.insertItem(0, flowItem!!)
        }
    }

    override fun showCommentAt(comment: Moment, position: Int) {
        // Refreshes only when the item at that position still wraps the same comment, so a stale
        // position does not redraw an unrelated row.
        var item = adapter.getItem(position)
        if (item?.comment == comment) {
            adapter.notifyItemChanged(position)
        }
    }

    override fun removeCommentAt(position: Int) {
        adapter.removeItem(position)
    }

    override fun onPostDeleted() {
        // Leaves the deleted post in the process-wide ObjectCache under "flowDeleted" before the
        // activity finishes, so readers of that key can find it.
        ObjectCache.getInstance().put("flowDeleted", presenter.flow)
        activity?.finish()
    }

    override fun showShareDialog(shareDescription: ShareInfo) {
        // Does nothing when the fragment has no context.
        var context = this.context
        if (context != null) {
            var shareModel = shareDescription.toShareModel()
            ShareAdapter(context, shareModel).showDialog()
        }
    }

    override fun showNewComment(comment: Moment) {
        // A new comment goes right below the header at position 1. When the adapter is empty, the
        // header is not there yet and nothing is inserted, but the success tip still shows.
        if (!adapter.isEmpty) {
            adapter.insertItem(1, FlowItem(comment))
        }

        tip("发布成功")
    }

    private fun sendReplyText() {
        replayEdit.hideSoftInput()

        // A recorded clip is attached only when the recorder reports it valid. The text is
        // trimmed, and at least one of text or clip must be present, otherwise nothing is sent and
        // the input is kept.
        var file: File? = if (recorder.isValid()) recorder.file else null
        var text = replayEdit.getText().toString()
        var txt = text.trim()
        if (txt.isNotEmpty() || file != null) {
            replayEdit.setText("")
            // The input box and recorder are cleared before the presenter is called, so a failed
            // send does not restore them.
            recorder.resetSize()

            // replyTo is captured before updateReplyHint(null) clears it. A reply is prefixed with
            // "@" and the nickname: replying to "Ann" with "hi" sends "@Ann hi".
            val any = replyTo
            updateReplyHint(null)
            if (any != null) {
                var name = any.publisher?.nickname
                txt = "@" + name + " " + txt
            }

            presenter.sendComment(txt, file, any)
        }
    }

    private inner class KeyboardDismissListener : View.OnTouchListener {

        override fun onTouch(view: View?, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                replayEdit.hideSoftInput()
                hideVoicePanel()
            }
            return false
        }
    }

    /**
     * Handles clicks inside the post header. Each branch reads the post from presenter.flow rather
     * than from the bound item.
     */
    private inner class ItemClickListener : FlowItemClickListener {

        override fun onClick(view: View?) {
            if (view == null) {
                return
            }
            when (view.id) {
                R.id.avatar -> {
                    val publisher = presenter.flow.publisher ?: return
                    if (context != null) {
                        RoomEnterHelper.enterRoom(activity, publisher)
                    }
                    return
                }
                // The header's voice clip plays through the fragment-level voiceEffect, which is
                // separate from the player each comment row creates.
                R.id.play -> {
                    val voice = presenter.flow.cover ?: return
                    headerHolder?.playVoice(voice, voiceEffect)
                    return
                }
                // Tapping the comment area starts a comment on the post itself, so any reply
                // target is dropped first. If the box already has focus the keyboard opens at
                // once; otherwise it opens on the next frame, after focusing.
                R.id.comment_panel -> {
                    updateReplyHint(null)
                    if (replayEdit.hasFocus()) {
                        replayEdit.showSoftInput()
                    } else {
                        replayEdit.requestFocus()
                        replayEdit.post {
                            replayEdit.showSoftInput()
                        }
                    }
                    return
                }
                R.id.follow -> {
                    val flow = presenter.flow ?: return
                    val user = flow.publisher ?: return
                    val id = user.id
                    // Non-API exceptions are turned into ApiException through
                    // ApiError.fromException where possible, so the errcode checks can apply. On
                    // completion the publisher is marked with follow = 1, cached in UserCache,
                    // announced in a tip, and the header at position 0 is rebound.
                    AppComponentHolder.appc.getApi().followUser(id)
                            .compose(createConsumer<Any>())
                            .onErrorResumeNext { it: Throwable ->
                                var e: Throwable = it
                                if (it !is ApiException && it is Exception) {
                                    val apiError = ApiError.fromException(it)
                                    if (apiError != null) {
                                        e = ApiException(apiError, it)
                                    }
                                }
                                // this error code completes the follow without an error
                                if (e is ApiException && e.error.errcode == 400701) {
                                    Completable.complete()
                                } else {
                                    Completable.error(e)
                                }
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(onError = { throwable ->
                                var error: Throwable = throwable
                                if (error !is ApiException && error is Exception) {
                                    // Same conversion as in onErrorResumeNext, so errors reaching
                                    // this handler can also be matched by errcode.
                                    val apiError = ApiError.fromException(error)
                                    if (apiError != null) {
                                        error = ApiException(apiError, error)
                                    }
                                }
                                val apiException = error as? ApiException
                                if (apiException != null && apiException.error.errcode == 400702) {
                                    // Only errcode 400702 gets a reaction, the unblock dialog;
                                    // other follow errors end without any tip.
                                    ErrorMessages.showUnblockDialog(context)
                                }
                            }, onComplete = {
                                user.follow = 1
                                UserCache.cacheUser(user)
                                tip("已关注 " + user.nickname)
                                adapter.notifyItemChanged(0)
                            })
                }
                R.id.name -> {
                    val publisher = presenter.flow.publisher ?: return
                    val context = context ?: return
                    UserInfoActivity.start(context, publisher)
                    return
                }
                // Toggles the like on the post through the presenter, passing -1 instead of an
                // adapter position.
                R.id.like_panel -> {
                    presenter.togglePostLike(presenter.flow, -1)
                    return
                }
                else -> return
            }
        }

        override fun onItemClick(holder: FlowViewHolder2, view: View, position: Int) {
            // With several images, opens the gallery of all image urls at the tapped index. With a
            // single image, opens that image directly from the header holder.
            val list = presenter.flow.images ?: return
            if (list.size > 1) {
                val urls = list.map { it.url }
                PreviewActivity.startPreviewList(holder.itemView.context, urls, position)
            } else {
                holder.openPreview(list[position])
            }
        }
    }

    /**
     * Drives a modal publishing dialog, shown on onLoadStart and dismissed on every onError call,
     * whether it reports success or failure. The dialog is created lazily on first show, so
     * context must be available then.
     */
    private inner class PublishProgressListener : ErrorHandler {
        private val waiting: Waiting by lazy {
            Waiting(context, "正在发布...")
        }

        private fun getProgressDialog(): Waiting {
            return waiting
        }

        override fun onLoadStart() {
            getProgressDialog().show()
        }

        override fun onError(isError: Boolean, err: Throwable?) {
            getProgressDialog().dismiss()
        }
    }

    /**
     * Adapter that mixes the header and comment rows. Items carrying a comment are type 2, the
     * post item is type 1, and a missing item falls back to type 2.
     */
    private inner class CommentAdapter(context: Context, data: List<FlowItem>?) : BaseRecyclerAdapter<FlowItem, BaseViewHolder<FlowItem>>(context, data) {

        override fun onBindViewHolder(holder: BaseViewHolder<FlowItem>, position: Int) {
            val item = getItem(position)
            if (item != null) {
                holder.bind(item, position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<FlowItem> {
            return if (viewType == 1) {
                // Type 1 always returns the single headerHolder, which exists because the type 1
                // item is only inserted by showFlow after the holder is built.
                headerHolder!!
            } else CommentViewHolder(inflater.inflate(R.layout.item_flow_comment, parent, false))
        }

        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)
            return if (item != null) {
                if (item.comment != null) 2 else 1
            } else {
                2
            }
        }
    }

    /**
     * Draws the list's backgrounds and separators, keyed on the adapter's view types 1 and 2.
     */
    private class DividerDecoration : RecyclerView.ItemDecoration() {

        private val rect = Rect()
        private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val grayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * 1dp converted to pixels with Anko's dip; for example, 2 px on a screen with density 2.
         */
        private val dividerHeight: Int

        init {
            whitePaint.color = 0xFFFFFFFF.toInt()
            whitePaint.style = Paint.Style.FILL
            // Colors and sizes come from the application context, so the decoration needs no view
            // context.
            grayPaint.color = ContextCompat.getColor(AppComponentHolder.appc.getContext(), R.color.windowBackground)
            grayPaint.style = Paint.Style.FILL
            dividerHeight = AppComponentHolder.appc.getContext().dip(1)
        }

        /**
         * Before the children draw, paints a white background over the hit rectangle of each
         * visible header row (type 1).
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                var holder = parent.getChildViewHolder(child)
                when (holder.itemViewType) {
                    1 -> {
                        child.getHitRect(rect)
                        canvas.drawRect(rect, whitePaint)
                    }
                }
            }
        }

        /**
         * After the children draw, puts a 1dp gray line under each comment row (type 2) except the
         * adapter's last item. The line is inset 56dp on the left and UiConfig.cacheSize on the
         * right.
         */
        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
            val adapter = parent.adapter ?: return
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val holder = parent.getChildViewHolder(child)
                when (holder.itemViewType) {
                    2 -> {
                        if (holder.adapterPosition != adapter.itemCount - 1) {
                            child.getHitRect(rect)
                            // Comment rows get no bottom offset, so the line starts where the row
                            // ends and is drawn over the top edge of the next row.
                            rect.top = rect.bottom
                            rect.bottom = rect.top + dividerHeight
                            rect.left += child.context.dip(56)
                            rect.right -= UiConfig.cacheSize
                            canvas.drawRect(rect, grayPaint)
                        }
                    }
                }
            }
        }

        /**
         * Leaves UiConfig.cacheSize of space below the header and below the last item; other
         * comment rows get no offset.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            val adapter = parent.adapter ?: return
            val holder = parent.getChildViewHolder(view) ?: return

            when (holder.itemViewType) {
                1 -> {
                    outRect.bottom = UiConfig.cacheSize
                }
                else -> {
                    if (holder.adapterPosition == adapter.itemCount - 1) {
                        outRect.bottom = UiConfig.cacheSize
                    }
                }
            }
        }
    }

    /**
     * Row for one comment: shows the publisher, time, text, like count and an optional voice clip.
     * It routes clicks back through the fragment's presenter using the current adapterPosition.
     */
    private inner class CommentViewHolder(itemView: View) : BaseViewHolder<FlowItem>(itemView),
            View.OnAttachStateChangeListener, View.OnClickListener, View.OnLongClickListener, VoiceEffect.PlaybackListener {
        private val avatar: AvatarView = this.itemView.findViewById(R.id.avatar)
        private val nameView: TextView = this.itemView.findViewById(R.id.name)
        private val dateView: TextView = this.itemView.findViewById(R.id.date)
        private val commentView: TextView = this.itemView.findViewById(R.id.comment)
        private val likePanel: View = this.itemView.findViewById(R.id.like_panel)
        private val likeView: CheckedTextView = likePanel.findViewById(R.id.like)
        private val imageLoader: ImageLoader = AppComponentHolder.appc.getGlideRequests()
        private val voicePanel: View
        private val playView: View
        private val voiceAnimation: LottieAnimationView
        private val durationView: TextView
        private val voiceEffect: VoiceEffect by lazy { VoiceEffect() }

        private val voiceMinWidth: Int
        /**
         * The voice bubble width is bounded between 72dp and 48% of the device width. For example,
         * a 1080 px wide device gives round(518.4) = 518 px as the maximum.
         */
        private val voiceMaxWidth = Math.round(UiConfig.deviceWidth * 0.48f)
        /**
         * Playback subscription for this row. It is disposed in onFinished and when the voice
         * panel leaves the window, so recycled rows stop their playback.
         */
        private var playDisposable: Disposable? = null

        init {
            voicePanel = this.itemView.findViewById(R.id.voice_panel)
            playView = voicePanel.findViewById(R.id.play)
            voiceAnimation = voicePanel.findViewById(R.id.voice_play)
            durationView = this.voicePanel.findViewById(R.id.time)
            voiceMinWidth = voicePanel.context.dip(72)

            this.avatar.setOnClickListener(this)
            likePanel.setOnClickListener(this)
            this.itemView.setOnClickListener(this)
            this.itemView.setOnLongClickListener(this)
            // The attach-state listener stops playback when the voice panel detaches, for example
            // when the row scrolls off screen.
            voicePanel.addOnAttachStateChangeListener(this)
        }

        override fun bind(item: FlowItem, position: Int) {
            val comment = item.comment
            // A row whose item has no comment keeps whatever it showed before.
            if (comment != null) {
                var publisher = comment.publisher
                if (publisher != null) {
                    this.avatar.loadAvatar(publisher.getHeadImageUrl())
                    this.avatar.bindUser(publisher)
                    nameView.text = publisher.nickname
                }
                dateView.text = comment.pubTime
                var text = comment.displayText;
                // Empty or null text hides the text view, so voice-only comments show no blank
                // line.
                if (text == null || text.isEmpty()) {
                    commentView.visibility = View.GONE
                } else {
                    commentView.text = comment.displayText
                    commentView.visibility = View.VISIBLE
                }

                // A zero like count shows two spaces instead of "0"; the checked state marks
                // whether the comment is liked.
                var count = comment.likeCount
                if (count > 0) {
                    this.likeView.text = count.toString()
                } else {
                    this.likeView.text = "  "
                }
                this.likeView.isChecked = comment.isLiked

                var voice = comment.cover
                // The bubble width follows the clip length through applySizeConstraint, and the
                // label shows lengthInSeconds followed by a double quote mark.
                if (voice != null) {
                    val length = voice.length
                    VoiceEffect.applySizeConstraint(voiceMaxWidth, voiceMinWidth, length, playView)

                    durationView.text = voice.lengthInSeconds.toString() + "\""
                    voicePanel.visibility = View.VISIBLE
                } else {
                    voicePanel.visibility = View.GONE
                }

                playView.setOnClickListener(this)
            }
        }

        /**
         * Each click re-reads adapterPosition and ignores NO_POSITION, which a row reports while
         * it is being removed or before it is laid out.
         */
        override fun onClick(view: View?) {
            if (view == likePanel) {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = adapter.getItem(position)
                    if (item != null) {
                        // Like clicks come only from comment rows, so the comment is expected to
                        // be non-null here.
                        presenter.toggleCommentLike(item.comment!!, position)
                    }
                }
            } else if (view == avatar) {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = adapter.getItem(position)
                    if (item != null) {
                        val publisher = item.comment?.publisher ?: return
                        if (context != null) {
                            RoomEnterHelper.enterRoom(activity, publisher)
                        }
                        return
                    }
                }
            } else if (view == itemView) {
                // Tapping the row makes its comment the reply target, unless the current user
                // wrote it; own comments leave the hint unchanged.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = adapter.getItem(position)
                    if (item != null) {
                        val publisher = item.comment?.publisher
                        if (publisher != null && !UserManager.instance.isCurrentUser(publisher)) {
                            updateReplyHint(item.comment)
                        }
                    }
                }
            } else if (view == playView) {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = adapter.getItem(position)
                    if (item != null) {
                        val voice = item.comment?.cover ?: return
                        playVoice(voice, voiceEffect)
                    }
                }
            }
        }

        /**
         * A long press offers a report option on other users' comments and a delete option on the
         * user's own. It returns false in the report case and true in the delete case, so only the
         * delete case consumes the long click.
         */
        override fun onLongClick(view: View?): Boolean {
            if (view == null || view != itemView) {
                return false
            }
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return false
            }
            val item = adapter.getItem(position) ?: return false
            val moment = item.comment
            val fm = fragmentManager ?: return false
            if (!UserManager.instance.isCurrentUser(moment?.publisher)) {
                BottomOptionsDialogFragment.Builder("opt")
                        .setOptions(listOf("举报此评论"))
                        .setCallback {
                            if (it == android.R.id.closeButton) return@setCallback
                            var context = context ?: return@setCallback
                            var comment = item.comment!!
                            ReportActivity.startCommentReport(context, comment)
                        }
                        .show(fm)
                return false
            }
            BottomOptionsDialogFragment.Builder("opt")
                    .setOptions(listOf("删除"))
                    .setCallback {
                        if (it != android.R.id.closeButton) {
                            var comment = item.comment!!
                            // The position is the one captured at the long press; it is not
                            // re-read when the option is picked.
                            presenter.deleteComment(comment, position)
                        }
                    }
                    .show(fm)
            return true
        }

        /**
         * Loads the url into the effect player with this row's animation view, and keeps the
         * subscription so onFinished can dispose it.
         */
        fun playVoice(voice: ImageInfo, effect: VoiceEffect) {
            val player = effect.load(voice.url, voiceAnimation)
            player.listener = this
            playDisposable = player.play()
        }

        override fun onPlayed() {
        }

        /**
         * Runs both when playback ends and on detach. Clearing the field leaves nothing to dispose
         * on a second call.
         */
        override fun onFinished() {
            playDisposable.disposeIfNotDisposed()
            playDisposable = null
        }

        override fun onViewAttachedToWindow(view: View?) {
        }

        override fun onViewDetachedFromWindow(view: View?) {
            onFinished()
        }
    }

    private val itemClickListener = ItemClickListener()
    /**
     * Holds the recorded clip's file and size. The file is created on the first recording and
     * reused after that; resetSize runs when the panel opens, on re-record and after a send.
     */
    private val recorder = CachedFile()

    /**
     * Buttons inside the voice panel. Re-record resets the panel and the recorder size. OK closes
     * the panel without sending when recordHolder.pressed is false; otherwise it sends only once
     * checkRecordLength accepts the clip.
     */
    private val recordListener = object : VoiceRecordHolder.RecordClickListener {
        override fun onClick(view: View?) {
            if (view == recordHolder.reRecordButton) {
                recordHolder.resetToPressHint()
                recorder.resetSize()
            } else if (view == recordHolder.okButton) {
                if (!recordHolder.pressed) {
                    hideVoicePanel()
                    return
                }

                if (checkRecordLength()) {
                    hideVoicePanel()
                    sendReplyText()
                }
            }
        }
    }

    private inner class ScrollLoadListener : LoadMoreScrollListener() {

        /**
         * Requests the next page of comments only while no load is running, so repeated scroll
         * callbacks do not stack requests.
         */
        override fun onLoadMore(rv: RecyclerView) {
            if (!presenter.isLoading()) {
                presenter.loadComments(false)
            }
        }
    }

    /**
     * Events from VoiceRecordHolder. 1 starts recording into the cached file, 4 shows a cancel
     * tip, 8 stops the recorder and 16 plays the recording back; any other value is ignored.
     */
    override fun onRecordEvent(event: Int) {
        when (event) {
            // recording started
            1 -> {
                var file = recorder.file
                if (file == null) {
                    // The temp file gets a unique name with an .m4a extension. Once set on
                    // recorder, it is reused by later recordings.
                    file = CacheDirs.getTmpFile(CacheDirs.generateUniqueName() + ".m4a")
                    recorder.file = file
                }

                if (Logger.isLogEnabled()) {
                    Logger.getDefault().debug("recording to: $file")
                }

                // A failure to start is reported as a tip and not rethrown, so the panel stays
                // usable.
                try {
                    AudioRecorder.instance.start(file.absolutePath)
                } catch (e: Exception) {
                    tip("无法录音，设备状态异常")
                }
            }
            4 -> {
                tip("录音取消")
            }
            8 -> {
                AudioRecorder.instance.stop()
            }
            16 -> {
                sendVoice()
            }
            else -> {
            }
        }
    }

    /**
     * Links playback of the local recording to the record panel's animations.
     */
    private val voiceEffectListener = object : VoiceEffect.PlaybackListener {
        override fun onPlayed() {
            recordHolder.startAnimations()
        }

        override fun onFinished() {
            recordHolder.stopAnimations()
        }
    }

    /**
     * Fragment-level player, used for the header's voice clip and for playing back the recording.
     */
    private val voiceEffect: VoiceEffect by lazy { VoiceEffect() }

    /**
     * Plays the recorded file back locally with caching disabled and the panel animations
     * attached; nothing is uploaded here.
     */
    private fun sendVoice() {
        val file = recorder.file
        if (file != null) {
            recordHolder.clickListener
            val effect = voiceEffect
            effect.load(file.absolutePath, null)
            effect.setCacheEnabled(false)
            effect.listener = voiceEffectListener
            effect.play()
        }
    }

    /**
     * Rejects a recording whose duration is below 1 and resets the panel. Otherwise it copies that
     * duration into recorder.size ahead of the send.
     */
    private fun checkRecordLength(): Boolean {
        val recorder = AudioRecorder.instance
        if (recorder.duration < 1) {
            tip("录音过短，请重试")
            recordHolder.resetToPressHint()
            return false
        } else {
            this.recorder.size = recorder.duration
            return true
        }
    }

    /**
     * Stores the reply target and shows it in the hint; null restores the plain comment hint.
     */
    private fun updateReplyHint(moment: Moment?) {
        this.replyTo = moment
        if (moment == null) {
            replayEdit.hint = "评论"
        } else {
            replayEdit.hint = "回复 ${moment.publisher?.nickname}"
        }
    }

    fun toggleVoicePanel() {
        // A panel that was never inflated counts as hidden.
        if (voicePanel == null || voicePanel?.visibility == View.GONE) {
            showVoicePanel()
        } else {
            hideVoicePanel()
        }
    }

    fun showVoicePanel() {
        // The first call inflates the ViewStub and builds recordHolder in preview mode with its
        // listeners. Later calls reuse it and return early if it is already visible.
        var vp = this.voicePanel
        if (vp == null) {
            recodeStub.visibility = View.VISIBLE
            var root = rootView ?: return
            vp = root.findViewById(R.id.ct_voice_panel)
            if (vp == null) {
                return
            }
            vp.background = ContextCompat.getDrawable(vp.context, R.mipmap.bg_comment_divider)
            recordHolder = VoiceRecordHolder(vp)
            recordHolder.clickListener = recordListener
            recordHolder.eventListener = this
            recordHolder.mode = VoiceRecordHolder.RecordMode.PREVIEW
            recordHolder.timeText.setText("按住")
            recordHolder.okButton.setText("发送")

            this.voicePanel = vp
        } else if (vp.visibility != View.GONE) {
            if (Logger.isLogEnabled()) {
                Logger.getDefault().debug("Already shown")
            }
            return
        }

        voiceBgSwitch.setActive(true)

        // The send button is hidden with a layout animation while the panel is open; sending then
        // goes through the panel's OK button.
        send.animateLayout()
        send.visibility = View.GONE
        replayEdit.hideSoftInput()
        replayEdit.clearFocus()

        // Every opening starts from a reset recorder size and a fresh press hint.
        recorder.resetSize()
        recordHolder.resetToPressHint()

        val panel: View = vp
        // INVISIBLE lets the panel be laid out and measured without showing. After layout, post
        // moves it down by its measured height and slides it up to 0 over 120 ms.
        panel.visibility = View.INVISIBLE
        panel.post {
            run {
                panel.translationY = panel.height.toFloat()
                panel.visibility = View.VISIBLE
                panel.animate().setDuration(120).setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                        
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        panel.visibility = View.VISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                        
                    }

                    override fun onAnimationStart(animation: Animator?) {
                        
                    }
                }).translationY(0f).start()
            }
        }
    }

    fun hideVoicePanel() {
        // Does nothing before the panel has been inflated. The panel slides down by its height
        // over 120 ms and becomes GONE only when the animation ends, while the toggle image and
        // send button are restored at once.
        var vp = this.voicePanel ?: return
        if (vp.visibility != View.GONE) {
            vp.animate().setDuration(120).translationY(vp.height.toFloat()).setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                        
                }

                override fun onAnimationEnd(animation: Animator?) {
                    vp.visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator?) {
                        
                }

                override fun onAnimationStart(animation: Animator?) {
                        
                }
            }).start()

            voiceBgSwitch.setActive(false)
            send.animateLayout()
            send.visibility = View.VISIBLE
        }
    }
}
