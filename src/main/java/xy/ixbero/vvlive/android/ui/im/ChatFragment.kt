/*
 * Runs one chat conversation screen. It binds the layout, reads the peer id that an earlier screen
 * left in ObjectCache, and hands loading and sending to a presenter, which calls back into the
 * ChatView methods here. Message pages and single messages go into a ChatAdapter on the
 * RecyclerView, and scrolling to the top asks for older messages anchored on the oldest loaded
 * one. Order updates reach onCustomEvent, which picks a floating panel and passes the order to
 * TitleHolder, which shows the status and shows or hides that panel. setPresenter must run before
 * onActivityReady, because presenter is lateinit and used there at once.
 */
package xy.ixbero.vvlive.android.ui.im

import com.base.ui.util.DensityUtil
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import cn.finalteam.rxgalleryfinal.RxGalleryFinal
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageRadioResultEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import ixbero.vvlive.android.view.KeyboardVisibilityObserver
import ixbero.vvlive.android.view.SlidingLinearLayout
import xy.ixbero.vvlive.android.view.drawable.SolidColorDrawable
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.chat.message.ChatMessage
import xy.ixbero.android.chat.message.ImageMessage
import xy.ixbero.android.chat.message.SoundMessage
import xy.ixbero.android.chat.message.TextMessage
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.Logger
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.media.CacheDirs
import xy.ixbero.vvlive.android.media.AudioRecorder
import xy.ixbero.vvlive.android.model.PathPairHolder
import xy.ixbero.vvlive.android.model2.OrderStatus
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.service.LiveCallManager
import xy.ixbero.vvlive.android.service.bot.CommandHandler
import xy.ixbero.vvlive.android.service.bot.MessageHandler
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.order.AddOrderActivity
import xy.ixbero.vvlive.android.ui.order.QuickOrderPopup
import xy.ixbero.vvlive.android.ui.order.flow.SingleOrderFlowActivity
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity
import xy.ixbero.vvlive.android.user.UserCache
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.util.animateLayout

class ChatFragment : LazyFragment(), ChatContract.ChatView, ChatInputContract.Callback {

  /**
   * Supplied through setPresenter and used by onActivityReady, every input callback and the
   * load-more listener.
   */
  private lateinit var presenter: ChatContract.ChatPresenter
  /**
   * Created by the first showMessages call. Until then appendMessage drops new messages and the
   * notify calls do nothing.
   */
  private var adapter: ChatAdapter? = null

  /**
   * The order panel in use, either dialHolder or addOrderHolder. It is null when there is no
   * active order, and input-mode changes slide it out and back in.
   */
  private var activePanel: FloatingPanel? = null
  /**
   * Lazy because mainContent is only bound in initData. The first onUserUpdated call creates it.
   */
  private val socialStateHolder by lazy { SocialStateHolder(mainContent) }

  /**
   * Lazy, and each FloatingPanel builds its view with context!!, so these must first be touched
   * while the fragment is attached.
   */
  private val dialHolder by lazy { DailHolder() }
  private val addOrderHolder by lazy { AddOrderHolder() }
  private lateinit var titleHolder: TitleHolder
  /**
   * Set by onUserUpdated. openPartnerInfo and the follow button read it, so they rely on a user
   * update having arrived first.
   */
  private lateinit var partnerUser: User
  /**
   * The conversation peer id taken from ObjectCache under "imcId".
   */
  private lateinit var identify: String

  /**
   * Set only for online-service peers. It sees each outgoing text first and gets onEnter and
   * onExit around the screen's life.
   */
  private var messageSender: MessageHandler? = null

  /**
   * Detached in onDestroyView.
   */
  private var scrollHelper: KeyboardVisibilityObserver? = null

  @BindView(R.id.chat_input)
  lateinit var input: ChatInputView

  @BindView(R.id.list)
  lateinit var list: RecyclerView

  @BindView(R.id.titleBar)
  lateinit var titleBar: Toolbar

  @BindView(R.id.container)
  lateinit var container: FrameLayout

  @BindView(R.id.main_content)
  lateinit var mainContent: LinearLayout

  override fun getLayoutId(): Int {
    return R.layout.layout_chat
  }

  /**
   * Binds the views and wires the title bar, list touch, keyboard observer and load-more listener.
   * onActivityReady relies on titleHolder being set here.
   */
  override fun initData() {
    rootView?.also {
      ButterKnife.bind(this, it)

      input.chatView = this
      titleBar.setNavigationOnClickListener {
        (activity as? LifecycleActivity)?.onHomeSelected()
      }

      titleHolder = TitleHolder(titleBar)
      // A touch-down on the list collapses the input panels. Returning false leaves the event to
      // the RecyclerView, so scrolling still works.
      list.setOnTouchListener { _, event -> if (event.action == MotionEvent.ACTION_DOWN) input.inputMode = ChatInputView.InputMode.NONE; false }

      scrollHelper = ScrollToBottomHelper(list)
      list.addOnScrollListener(LoadMoreScrollListener())
    }
  }

  override fun onActivityReady(savedInstanceState: Bundle?) {
    super.onActivityReady(savedInstanceState)

    // Without a conversation id the screen has nothing to show, so the hosting activity is
    // finished.
    val imcId = ObjectCache.getInstance()["imcId"] as? String
    if (imcId.isNullOrEmpty()) {
      activity?.finish()
      return
    }

    identify = imcId!!
    // System peers get a fixed title, and their user panel is removed, so no partner name can be
    // clicked.
    if (!PeerClassifier.isSystemPeer(identify)) {
      setTitle("Chat to: " + identify)
    } else {
      titleHolder.hidePanel()
      titleBar.title = PeerClassifier.getPeerTitle(identify)
    }

    // The conversation is set first, then the presenter starts, then the first page (null anchor)
    // and the order are requested. The load-more listener later passes the oldest loaded message
    // as the anchor.
    presenter.setConversation(identify)

    presenter.start()
    presenter.loadMoreMessages(null)
    presenter.loadOrder()

    // Image paths posted on RxBus as PathPairHolder are sent as image messages. An empty origin
    // path is ignored.
    RxBus.instance.observeOfType(PathPairHolder::class.java)
        .compose(createConsumer())
        .subscribeBy {
          val path = it.originPath
          if (!path.isNullOrEmpty()) {
            presenter.sendMessage(ImageMessage(it.originPath).message!!)
          }
        }

    // The CommandHandler made here is told onEnter now and onExit in onDestroyView.
    if (PeerClassifier.isOnlineService(identify)) {
      messageSender = CommandHandler(this, identify)
      messageSender!!.onEnter()
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // Detaching the keyboard observer stops it from scrolling a list whose view is gone.
    presenter.stop()
    scrollHelper?.detach()
    messageSender?.onExit()
  }

  override fun onInputModeChanged(old: ChatInputView.InputMode, newMode: ChatInputView.InputMode) {
    // Voice mode pushes the order panel off screen and leaving voice mode brings it back. Changes
    // between other modes leave the panel alone.
    if (newMode == ChatInputView.InputMode.VOICE) {
      activePanel?.apply { slideOut() }
    } else if (old == ChatInputView.InputMode.VOICE) {
      activePanel?.apply { slideIn() }
    }
  }

  override fun onSendClick() {
    val content = input.text

    // Blank input does nothing.
    if (content.isNullOrEmpty()) return

    val message = TextMessage(content)
    val sender = messageSender
    // The command handler gets the first chance. If it consumes the text, nothing reaches the
    // presenter. Otherwise the wrapped message is sent, and the text is cleared only if one of the
    // two took it.
    if (sender != null && sender.handleMessage(message)) {
      input.clearText()
    } else {
      val timMessage = message.message
      if (timMessage != null) {
        presenter.sendMessage(timMessage)
        input.clearText()
      }
    }
  }

  override fun onCameraClick() {
    tip("Camera")
  }

  // 1 = start, 4 = cancel, 8 = finish recording
  override fun onRecordEvent(event: Int) {
    when (event) {
      1 -> {
        // Each recording goes to a fresh, uniquely named voice file. If start throws, only a tip
        // is shown.
        val audio = CacheDirs.getVoiceFile(CacheDirs.generateUniqueName())
        try {
          AudioRecorder.instance.start(audio.absolutePath)
        } catch (e: Exception) {
          tip("无法录音，设备状态异常")
        }
      }

      4 -> {
        AudioRecorder.instance.stop()
        tip("录音取消")
      }

      8 -> {
        val recorder = AudioRecorder.instance
        recorder.stop()

        // A duration below 1, for example 0, counts as too short and nothing is sent. Otherwise
        // the duration and file path become a SoundMessage.
        if (recorder.duration < 1) {
          tip("录音过短，请重试")
        } else {
          presenter.sendMessage(SoundMessage(recorder.duration, recorder.filePath).message!!)
        }
      }
    }
  }

  override fun onPictureClick() {
    val atc = activity ?: return
    // A single image is picked and opened in PreviewActivity. It is not sent from here.
    RxGalleryFinal.with(atc)
        .image()
        .radio()
        .imageLoader(10)
        .subscribe(object : RxBusResultDisposable<ImageRadioResultEvent>() {
          override fun onEvent(event: ImageRadioResultEvent?) {
            if (event != null) {
              if (Logger.isLogEnabled()) Logger.getDefault().info(event.result.originalPath)
              PreviewActivity.startPreview(atc, event.result.originalPath)
            }
          }
        })
        .openGallery()
  }

  override fun onLoadStart() {
  }

  override fun onError(fromContent: Boolean, content: Throwable?) {
  }

  override fun setPresenter(chatPresenter: ChatContract.ChatPresenter) {
    presenter = chatPresenter
  }

  /**
   * The first call builds the adapter, layout manager and divider, then jumps to the newest item.
   * Later calls receive older pages: these are prepended at index 0, and the list scrolls to the
   * last new item. For example, a page of 20 scrolls to position 19, next to the previous top. An
   * empty later page is dropped, but an empty first page still creates the adapter.
   */
  override fun showMessages(msgList: List<ChatMessage>) {
    val atc = adapter
    if (atc != null && msgList.isEmpty()) {
      return
    }

    if (atc == null) {
      val ctx = context ?: return
      adapter = ChatAdapter(ctx, msgList)
      adapter!!.setUserProvider(presenter)

      list.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
      val decoration = DividerItemDecoration(ctx, LinearLayoutManager.VERTICAL)
      val padding = ctx.resources.getDimensionPixelOffset(R.dimen.view_padding)
      decoration.setDrawable(SolidColorDrawable(padding))
      list.addItemDecoration(decoration)
      list.adapter = this.adapter
      list.scrollToPosition(this.adapter!!.itemCount - 1)
    } else {
      atc.insertItemsAt(0, msgList)
      list.smoothScrollToPosition(msgList.size - 1)
    }
  }

  /**
   * A non-null message is appended at the end and scrolled to, and is skipped if no adapter exists
   * yet. A null message means redraw every row.
   */
  override fun appendMessage(msg: ChatMessage?) {
    if (null != msg) {
      val atc = adapter
      if (null != atc) {
        atc.addItem(msg)
        list.smoothScrollToPosition(atc.itemCount - 1)
      }

      if (Logger.isLogEnabled()) Logger.getDefault().debug("Add one msg " + msg.displayText)
    } else {
      adapter?.notifyDataSetChanged()

      if (Logger.isLogEnabled()) Logger.getDefault().debug("Refresh all msg in conversation")
    }
  }

  /**
   * The panel is chosen before the null check. If the logged-in user is the order's server, the
   * dial panel is used, otherwise the add-order panel. With no logged-in user the previous choice
   * stays. With no order, or no active order id from the presenter, the previous panel is removed
   * and the title's order status is cleared.
   */
  override fun onCustomEvent(order: ServiceOrder?) {
    val prevPanel = activePanel
    val self = UserManager.instance.user
    if (self != null) activePanel = if (self.id == order?.server?.id) dialHolder else addOrderHolder

    if (null == order) {
      prevPanel?.apply { hide() }
      activePanel = null
      titleHolder.bindOrder(null)
    } else {
      // An order that is not in progress is treated like no order.
      if (presenter.getActiveOrderId() != null) {
        titleHolder.bindOrder(order)
      } else {
        if (Logger.isLogEnabled()) Logger.getDefault().debug("No active order")
        prevPanel?.apply { hide() }
        activePanel = null
        titleHolder.bindOrder(null)
      }
    }
  }

  /**
   * A partner who is not yet followed gets the follow bar, and a followed one loses it. The
   * adapter is refreshed so rows redraw with the new user data.
   */
  override fun onUserUpdated(user: User) {
    partnerUser = user
    if (!partnerUser.isFollowed) {
      socialStateHolder.attach()
    } else {
      socialStateHolder.detach()
    }

    titleHolder.bindUser(user)

    adapter?.notifyDataSetChanged()
  }

  fun openPartnerInfo() {
    StatTracker.trackOpenUserInfo("chat", partnerUser.id)
    context?.also { UserInfoActivity.start(it, partnerUser) }
  }

  private inner class LoadMoreScrollListener : RecyclerView.OnScrollListener() {

    /**
     * Older messages load only when scrolling settles (state 0 is idle) with the first item
     * visible and no load running. The first item's underlying message is the anchor.
     */
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      val layoutManager = recyclerView.layoutManager
      if (layoutManager is LinearLayoutManager) {
        val linearLayoutManager = layoutManager as LinearLayoutManager?
        if (newState == 0 && linearLayoutManager!!.findFirstVisibleItemPosition() == 0 && !presenter.isLoading()) {
          if (adapter != null) {
            if (Logger.isLogEnabled()) Logger.getDefault().debug("load more")
            (adapter!!.getItem(0) as? ChatMessage)?.also {
              val message = it.message
              if (message != null) {
                presenter.loadMoreMessages(message)
              }
            }
          }
        }
      }
    }

    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {}
  }

  /**
   * Holds the current order that other panels read. The status badge opens the order flow for the
   * user's role, and the name opens partner info.
   */
  private inner class TitleHolder(private val content: View) : View.OnClickListener {

    var order: ServiceOrder? = null
      private set

    private val userPanel = ButterKnife.findById<View>(content, R.id.user_panel)
    private val nameText = ButterKnife.findById<TextView>(content, R.id.name)
    private val orderStatusPanel = ButterKnife.findById<View>(content, R.id.order_status_panel)
    private val orderStatusText = ButterKnife.findById<TextView>(content, R.id.order_status)
    private val stateHelper = AppComponentHolder.appc.getGlideRequests()
    private val orderCard: QuickOrderPopup

    init {
      orderStatusPanel.visibility = View.GONE
      orderStatusPanel.setOnClickListener {
        order?.also { currentOrder ->
          context?.also {
            SingleOrderFlowActivity.start(it, currentOrder, UserManager.instance.getRole(currentOrder))
          }
        }
      }

      nameText.setOnClickListener(this)

      // The quick order popup is built against the title bar and needs an attached context.
      orderCard = QuickOrderPopup(context!!, this.content)
    }

    override fun onClick(v: View?) {
      if (v == nameText) {
        openPartnerInfo()
      }
    }

    /**
     * Takes the user panel out of its parent entirely, so the name can no longer be clicked.
     */
    fun hidePanel() {
      userPanel.visibility = View.GONE;
      (userPanel.parent as? ViewGroup)?.also { it.removeView(userPanel) }
    }

    fun bindUser(partner: User) {
      nameText.text = partner.nickname
    }

    /**
     * Stores the order and shows a role-based status label, with a guest-specific text at status
     * 40. The floating panel is shown only at status 40 and hidden otherwise or when there is no
     * order. Then the panel and the popup receive the order.
     */
    fun bindOrder(currentOrder: ServiceOrder?) {
      order = currentOrder

      if (currentOrder != null) {
        orderStatusPanel.visibility = View.VISIBLE
        val role = UserManager.instance.getRole(currentOrder)
        if (role == Role.Guest && currentOrder.orderStatus == 40) {
          orderStatusText.setText("确认服务完成")
        } else {
          orderStatusText.text = OrderStatus.getStatusText(currentOrder.orderStatus, role)
        }
        // The badge pops from 10% to full size with an overshoot over 150 ms.
        orderStatusPanel.scaleX = 0.1f
        orderStatusPanel.scaleY = 0.1f
        orderStatusPanel.animate().scaleX(1f).scaleY(1f).setDuration(150).setInterpolator(OvershootInterpolator()).start()

        if (currentOrder.orderStatus == 40) activePanel?.apply { show() } else activePanel?.apply { hide() }
      } else {
        activePanel?.apply { hide() }
        orderStatusPanel.visibility = View.GONE
      }

      activePanel?.onOrderChanged(currentOrder)

      orderCard.bindOrder(currentOrder)
    }
  }

  /**
   * A follow bar inflated once and inserted into the host just below the title bar.
   */
  private inner class SocialStateHolder(private val host: LinearLayout) : View.OnClickListener {

    private lateinit var panel: View
    private lateinit var titleText: TextView
    private lateinit var actionButton: Button
    private lateinit var closeView: View

    init {
      inflatePanel()
    }

    private fun inflatePanel() {
      val ctx = host.context ?: return
      panel = LayoutInflater.from(ctx).inflate(R.layout.inc_chat_floating_follow, host, false)
      titleText = panel.findViewById(android.R.id.text1)
      actionButton = panel.findViewById(R.id.follow)
      closeView = panel.findViewById(R.id.close)

      actionButton.setOnClickListener(this)
      closeView.setOnClickListener(this)
    }

    /**
     * The bar is removed at once, without waiting for the follow request. On success the partner
     * is marked with follow = 1, cached and a tip is shown. The close view only removes the bar.
     */
    override fun onClick(v: View?) {
      if (v == actionButton) {
        val partner = partnerUser
        AppComponentHolder.appc.getApi().followUser(partner.id)
            .compose(createConsumer<Any>())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
              partner.follow = 1
              UserCache.cacheUser(partner)
              tip("已关注 " + partner.nickname)
            }
        detach()
      } else if (v == closeView) {
        detach()
      }
    }

    /**
     * Does nothing if the bar is already attached or there is no title bar. It adds the bar at the
     * title bar's index plus one, after animateLayout, so the insertion is animated.
     */
    fun attach() {
      if (host.context == null) return
      if (panel.parent == null) {
        val titleBar = host.findViewById<View>(R.id.titleBar) ?: return
        val index = host.indexOfChild(titleBar)
        if (index != -1) {
          host.animateLayout()
          host.addView(panel, index + 1)
        }
      }
    }

    /**
     * Safe to call repeatedly; it does nothing if the bar is not attached.
     */
    fun detach() {
      if (host.context == null) return
      if (panel.parent != null) {
        host.animateLayout()
        (panel.parent as? ViewGroup)?.also { it.removeView(panel) }
      }
    }
  }

  /**
   * Voice and video call buttons, inflated into the sliding panel.
   */
  private inner class DailHolder : FloatingPanel(), View.OnClickListener {

    private val panel3 = LayoutInflater.from(context).inflate(R.layout.inc_dail_in_chat, panel)
    private val voiceButton = ButterKnife.findById<ImageButton>(panel3, R.id.voice)
    private val videoButton = ButterKnife.findById<ImageButton>(panel3, R.id.video)

    init {
      voiceButton.setOnClickListener(this)
      videoButton.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
      if (v == voiceButton || v == videoButton) {
        val me = UserManager.instance.user ?: return
        // A call needs an in-progress order with a customer; otherwise the tap does
        // nothing.
        titleHolder.order?.also {
          it.customer?.also { peer ->
            if (presenter.getActiveOrderId().isNullOrEmpty()) {
              if (Logger.isLogEnabled()) Logger.getDefault().debug("no associate order found.")
              return
            }
            // The call pairs the current user with the order's customer. The order id falls back
            // to an empty string. When dialTask returns false, the call cannot start and a tip is
            // shown.
            val task = LiveCallManager.LiveTask(me, peer)
            // 2 = video call, 1 = voice call
            task.type = if (v == videoButton) 2 else 1
            task.orderId = titleHolder.order?.id ?: ""
            if (LiveCallManager.dialTask(task)) {
              if (Logger.isLogEnabled()) tip("" + if (v == videoButton) "视频" else "语音")
            } else {
              tip("联线异常: 请先关闭当前通话或者退出聊天室")
            }
          }
        }
      }
    }
  }

  /**
   * A single add-order button inside the sliding panel.
   */
  private inner class AddOrderHolder : FloatingPanel(), View.OnClickListener {

    private val panel2 = LayoutInflater.from(context).inflate(R.layout.inc_add_order_in_chat, panel)
    private val addOrderButton = ButterKnife.findById<Button>(panel2, R.id.add_order)

    init {
      addOrderButton.setOnClickListener(this)
    }

    override fun onOrderChanged(order: ServiceOrder?) {
      // A positive addOrderCount shows the counted label, for example 2 formats
      // add_order_with_count with 2. Zero, or no order, gives the plain label.
      val count = order?.addOrderCount ?: 0
      if (count > 0) {
        addOrderButton.text = getString(R.string.add_order_with_count, count)
      } else {
        addOrderButton.setText(R.string.add_order)
      }
    }

    override fun onClick(v: View?) {
      if (v == addOrderButton) {
        // The order id reaches AddOrderActivity through ObjectCache under "orderId", and is empty
        // when there is no order.
        ObjectCache.getInstance().put("orderId", titleHolder.order?.id ?: "")
        startActivity(Intent(activity, AddOrderActivity::class.java))
      }
    }
  }

  /**
   * Base of the two order panels. It owns a SlidingLinearLayout that is added to container by show
   * and removed by hide. slideOut and slideIn only animate it while it stays attached.
   */
  private abstract inner class FloatingPanel : View.OnClickListener {

    val panel: SlidingLinearLayout = SlidingLinearLayout(context!!)

    open fun onOrderChanged(order: ServiceOrder?) {

    }

    fun show() {
      // Runs only when the panel is not yet attached. The panel is pinned bottom-right, with a top
      // margin of device height minus DensityUtil.dp(128) and a right margin of
      // UiConfig.cacheSize.
      if (panel.parent == null) {
        panel.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val layoutParams = panel.layoutParams as FrameLayout.LayoutParams
        layoutParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
        layoutParams.topMargin = UiConfig.deviceHeight - DensityUtil.dp(128)
        layoutParams.rightMargin = UiConfig.cacheSize
        // The panel starts invisible and is animated in from post, after layout, because its width
        // is unknown before it is measured. It turns visible as the animation starts, so it never
        // flashes at its final spot.
        panel.visibility = View.INVISIBLE
        container.addView(panel)

        panel.post {
          panel.translationX = panel.width.toFloat()
          // Alpha is reset because slideOut may have left it at 0.
          panel.alpha = 1f
          panel.animate()
              .translationX(0f)
              .setDuration(150)
              .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                  panel.visibility = View.VISIBLE
                }
              })
              .setInterpolator(AccelerateInterpolator(1.2f))
              .start()
        }
      }
    }

    fun hide() {
      (panel.parent as? ViewGroup)?.also { it.removeView(panel) }
    }

    fun slideOut() {
      if (panel.parent != null) {
        // The slide distance is the width plus twice cacheSize, for example width 200 and
        // cacheSize 16 give 232, so the panel clears its right margin fully.
        val x = panel.width + UiConfig.cacheSize * 2
        panel.animate()
            .setDuration(150)
            .translationX(x.toFloat())
            .alpha(0f)
            .setInterpolator(AccelerateInterpolator(1.2f))
            .start()
      }
    }

    fun slideIn() {
      if (panel.parent != null) {
        panel.animate()
            .setDuration(150)
            .translationX(0f)
            .alpha(1f)
            .setInterpolator(AccelerateInterpolator(1.2f))
            .start()
      }
    }
  }

  /**
   * On each keyboard change, scrolls to the last message if there is one, so the newest message
   * stays in view.
   */
  private inner class ScrollToBottomHelper(host: View) : KeyboardVisibilityObserver(host) {
    override fun onKeyboardChanged() {
      val atc = adapter
      if (atc != null && !atc.isEmpty) {
        val last = atc.itemCount - 1
        list.smoothScrollToPosition(last)
      }
    }
  }
}
