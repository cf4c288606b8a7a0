/*
 * A dialog fragment that fetches recommended users, shows them in a three-column grid of checkable
 * cells with every user preselected, and follows the checked ones. loadRecommendUsers runs the
 * request. An empty result clears the stored list, and a result that arrives while the fragment is
 * resumed renders at once. Any other result is stored in users and the dialog is shown, so
 * onResume renders it. Tapping a cell toggles its SelectableUser, and followSelected sends one
 * follow call per checked user through FollowMapper before notifying the weakly held listener and
 * dismissing.
 */
package xy.ixbero.vvlive.android.ui.flow

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import java.lang.ref.WeakReference
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.themedCheckedTextView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.wrapContent
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.adapter.SpacingItemDecoration
import xy.ixbero.android.base.app.BaseDialogFragment
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.rx.disposeIfNotDisposed
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.prefs.ConfPrefs as ConfigSp
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.LoadingDialog as Waiting
import xy.ixbero.vvlive.android.user.UserCache

class RecommendUserFragment : BaseDialogFragment() {

  @BindView(R.id.list) lateinit var list: RecyclerView
  @BindView(R.id.follow) lateinit var follow: Button

  private var adapter: UserAdapter? = null

  /**
   * Non-null only while a load is in flight; doFinally resets it, so a call made during a load is
   * ignored.
   */
  private var loadDisposable: Disposable? = null
  /**
   * Result held until onResume when the fragment was not resumed on arrival; null means there is
   * nothing to render.
   */
  private var users: List<User>? = null
  /**
   * Held weakly, so the fragment does not keep the listener alive; if it has been collected,
   * finishing just dismisses.
   */
  private var callbackRef: WeakReference<OnFlowFinishedListener>? = null

  /**
   * Lazy because a context exists only once the fragment is attached; the !! throws if first used
   * while detached.
   */
  private val waiting by lazy {
    Waiting(context!!, "正在关注...")
  }

  override fun createView(inflater: LayoutInflater,
                          container: ViewGroup?,
                          savedInstanceState: Bundle?): View? {
    val v = inflater.inflate(R.layout.layout_recommd_users, container, false)!!
    ButterKnife.bind(this, v)
    follow.setOnClickListener { followSelected() }
    return v
  }

  fun setFlowCallback(callback: OnFlowFinishedListener) {
    callbackRef = WeakReference(callback)
  }

  fun loadRecommendUsers(fm: FragmentManager?) {
    if (loadDisposable == null || loadDisposable!!.isDisposed) {
      val subscribed = AppComponentHolder.appc.getApi()
          .getRecommendFollowList("post", 9)
          .observeOn(AndroidSchedulers.mainThread())
          .doFinally { loadDisposable = null }
          .subscribeBy { list ->
            when {
              list.isEmpty() -> users = null
              isResumed -> renderUsers(list)
              else -> {
                users = list
                // With a null manager the list is still stored, but the dialog is not shown.
                fm?.let { show(fm, "recomUser") }
              }
            }
          }
      loadDisposable = subscribed
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return FullScreenDialog(context, theme)
  }

  override fun show(manager: FragmentManager, tag: String?) {
    // Avoid adding the fragment twice
    if (!isAdded) {
      super.show(manager, tag)
    }
  }

  private fun followSelected() {
    val us = adapter?.items ?: return
    // Copies the checked entries, so toggles made after the request starts do not change the set
    // being followed.
    val selected = us.filterTo(ArrayList()) {
      it.checked
    }
    if (!selected.isEmpty()) {
      // flatMapCompletable runs the follow calls concurrently and completes only after all
      // succeed; any failure ends the stream with an error. Only the last handler notifies the
      // listener and dismisses the fragment.
      Observable.fromIterable(selected)
          .flatMapCompletable(FollowMapper)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeBy({
            waiting.show()
          }, {
            waiting.dismiss()
          }, {
            waiting.dismiss()
            // 回调用户
            callbackRef?.get()?.onFlowFinished()
            dismissAllowingStateLoss()
          })

      // Tracked when the follow request starts, not when it succeeds.
      StatTracker.trackRecommendUserDo("flowing")
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // The preference flag is cleared as soon as the dialog's activity is created.
    ConfigSp.getInstance().setShowRecomFollow(false)
    StatTracker.trackRecommendUserShow("flowing")
  }

  override fun onResume() {
    super.onResume()
    // users is never cleared here, so every resume re-renders and resets all selections to
    // checked.
    if (users != null) {
      renderUsers(users!!)
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Cancels a pending load; doFinally then nulls loadDisposable, so a later load can start.
    loadDisposable.disposeIfNotDisposed()
  }

  private fun renderUsers(us: List<User>) {
    // Every user starts checked, which is why the follow button is enabled after rendering.
    val selectedUsers = us.map { SelectableUser(it, true) }.toMutableList()
    val ad = adapter
    // Only the first render builds the grid and its decoration; later renders only swap items, so
    // spacing decorations do not stack.
    if (ad == null) {
      val ctx = context ?: return
      val newAdapter = UserAdapter(ctx, selectedUsers)
      val recyclerView = list
      recyclerView.layoutManager = GridLayoutManager(ctx, 3)
      // Add spacing
      val g = ctx.dip(36)
      val d = SpacingItemDecoration(g, 3)
      d.setTopOffset(UiConfig.pageSize)
      recyclerView.addItemDecoration(d)
      recyclerView.adapter = newAdapter
      (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

      adapter = newAdapter
    } else {
      ad.setItems(selectedUsers)
    }

    follow.isEnabled = true
  }

  internal class SelectableUser(val user: User,
                                var checked: Boolean)

  private inner class UserAdapter(context: Context,
                                  data: List<SelectableUser>) : BaseRecyclerAdapter<SelectableUser, UserViewHolder>(context, data) {
    private val imageLoader: ImageLoader = AppComponentHolder.appc.getGlideRequests()

    /**
     * Counts cells still checked, for example 1 when one of three is checked; with no items it
     * returns 0.
     */
    fun countChecked(): Int {
      var options = 0
      for (su in items ?: return 0) {
        if (su.checked) ++options
      }
      return options
    }

    /**
     * Builds each cell in code: a 62dp avatar, a 24dp check mark over the avatar's top-right
     * corner, and the name centred below it across the avatar's width. The check mark is disabled
     * and not clickable, so taps reach the item view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
      val def = AnkoContext.create(context, parent, false)
      def.relativeLayout {
        imageView {
          id = R.id.avatar
        }.lparams(dip(62), dip(62)) {
          addRule(RelativeLayout.ALIGN_PARENT_TOP)
        }

        themedCheckedTextView(R.style.MjCheckBox_CheckText) {
          id = R.id.checkbox
          isFocusableInTouchMode = false
          isEnabled = false
          isClickable = false
        }.lparams(dip(24), dip(24)) {
          addRule(RelativeLayout.ALIGN_TOP, R.id.avatar)
          addRule(RelativeLayout.ALIGN_RIGHT, R.id.avatar)
        }

        themedTextView(R.style.Text_Item) {
          id = R.id.text
          gravity = Gravity.CENTER
          textColorResource = R.color.textPrimary
        }.lparams(wrapContent, wrapContent) {
          topMargin = dip(4)
          addRule(RelativeLayout.BELOW, R.id.avatar)
          addRule(RelativeLayout.ALIGN_LEFT, R.id.avatar)
          addRule(RelativeLayout.ALIGN_RIGHT, R.id.avatar)
        }
      }.layoutParams = RecyclerView.LayoutParams(wrapContent, wrapContent)
      return UserViewHolder(def.view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
      (getItem(position) as SelectableUser?)?.let { data ->
        val size = context.dip(62)
        // Requested at the same 62dp as the avatar view and cropped to a circle.
        imageLoader.load(data.user.getHeadImageUrl())
            .override(size, size)
            .centerCrop()
            .circleCrop()
            .into(holder.avatar)
        holder.nameView.text = data.user.nickname
        holder.checkBox.isChecked = data.checked
      }
    }
  }

  private inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    val avatar: ImageView = itemView.findViewById(R.id.avatar)
    val nameView: TextView = itemView.findViewById(R.id.text)
    val checkBox: CheckedTextView = itemView.findViewById(R.id.checkbox)

    init {
      itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
      // NO_POSITION while the holder is being removed or a layout is pending; such clicks are
      // ignored.
      val position = adapterPosition
      if (position != RecyclerView.NO_POSITION) {
        val data = adapter?.getItem(position) as SelectableUser? ?: return
        data.checked = !data.checked

        val a = adapter ?: return
        // Updates the check mark directly instead of rebinding, so the avatar is not reloaded.
        checkBox.isChecked = data.checked
        follow.isEnabled = a.countChecked() > 0
      }
    }
  }

  interface OnFlowFinishedListener {
    fun onFlowFinished()
  }

  /**
   * For one user, sends the follow request and, once it succeeds, loads the cached user, sets
   * follow to 1 if loaded, and stores it back. That cache update is a separate subscription, so
   * the returned completable does not wait for it.
   */
  private object FollowMapper : Function<SelectableUser, CompletableSource> {
    override fun apply(user: SelectableUser): CompletableSource {
      val id = user.user.id
      return AppComponentHolder.appc
          .getApi().followUser(id)
          .doOnComplete {
            UserCache.loadUser(id)
                .subscribeBy { u ->
                  if (u.isLoaded) u.follow = 1
                  UserCache.cacheUser(u)
                }
          }
    }

  }

  /**
   * A dialog whose window spans the full width and wraps its content height.
   */
  private class FullScreenDialog(context: Context?,
                                 theme: Int)
    : android.support.v7.app.AppCompatDialog(context, theme) {
    private val backgroundDrawable = ColorDrawable(0)

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      window?.setLayout(matchParent, wrapContent)
    }
  }
}
