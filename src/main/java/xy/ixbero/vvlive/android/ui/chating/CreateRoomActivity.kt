/*
 * Lets the user name and create a chat room, picking a room type from a three-column grid of tags.
 * onCreate loads the room types through RoomStateManager and fills the grid, and TagAdapter keeps
 * the single selected position that TagViewHolder clicks change. Pressing the create button may
 * first request the phone-state permission, then createRoom calls openChatroom with the trimmed
 * name and the selected type id. Success caches the room and opens ChatRoomActivity. Failures go
 * through onError, which also hides the waiting dialog.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.themedTextView
import retrofit2.HttpException
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LifecycleActivity
import xy.ixbero.android.base.app.setStatusBarTransparent
import xy.ixbero.android.base.dialog.CustomDialog
import xy.ixbero.android.cache.ContextUtils
import xy.ixbero.android.glide.target.ViewDrawableTarget
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.LoadingDialog
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.user.MyTalentsActivity
import xy.ixbero.vvlive.android.util.ErrorCodeException as RequestException

class CreateRoomActivity : LifecycleActivity(), ErrorHandler {

    @BindView(R.id.create)
    lateinit var create: Button
    @BindView(R.id.room_name)
    lateinit var roomName: EditText
    @BindView(R.id.rootView)
    lateinit var rootView: View
    @BindView(R.id.list)
    lateinit var tagList: RecyclerView

    /**
     * Built lazily on first use, so it exists only once onLoadStart or onError touches it.
     */
    private val waiting: LoadingDialog by lazy {
        LoadingDialog(this, "请稍候...")
    }

    private lateinit var tagAdapter: TagAdapter

    /**
     * Opens this app's system details page, identified by a "package:" URI built from packageName.
     * Any failure to start it, such as no matching activity, is only printed, so the user stays on
     * this screen.
     */
    fun openAppSettings () {
        try {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts(
                    "package", packageName, null)
            intent.data = uri
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initContent() {
        window?.setBackgroundDrawable(null)
        setContentView(R.layout.layout_create_room)
        ButterKnife.bind(this)

        // When getPermissionState returns 0, READ_PHONE_STATE is requested before creating. Any
        // other value creates the room directly. A denial shows a dialog whose button sends the
        // user to openAppSettings rather than creating anyway.
        create.setOnClickListener {
            if (ContextUtils.getPermissionState(this) == 0) {
                RxPermissions(this)    //传入当前Activity
                        .request(Manifest.permission.READ_PHONE_STATE)
                        .subscribeBy { granted ->
                            if (granted) {
                                createRoom()
                            } else {
                                CustomDialog.Builder(this)
                                        .setTitle(R.string.dialog_title_tip)
                                        .setMessage("需要读取运营商信息进行线路优化,请在[应用详情-权限设置]中打开[获取手机信息]")
                                        .setNegativeButton(R.string.dialog_btn_ok,DialogInterface.OnClickListener { _, _ ->
                                            openAppSettings()
                                        }) .show()
                            }
                        }
            }
            else {
                createRoom()
            }
        }

        // Loads the background image into rootView, so it relies on the ButterKnife binding above.
        AppComponentHolder.appc.getGlideRequests()
                .load(R.drawable.img_chat_room)
                .placeholder(R.drawable.bg_default_dark)
                .into(ViewDrawableTarget(rootView))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ""
        setStatusBarTransparent()
        // Room types arrive asynchronously and are handed to setupTagList on the main thread.
        // setupTagList touches tagList, so it needs the ButterKnife binding done in initContent.
        RoomStateManager.refresh()
                .compose(createConsumer())
                .map { it.toMutableList() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    setupTagList(it)
                }
    }

    /**
     * Selecting position 0 makes the first type the default, so create can send a type without a
     * tap. If the list is empty, getSelectedTag can yield null and no type id is sent.
     */
    private fun setupTagList(tags: List<Room.RoomType>) {
        tagAdapter = TagAdapter(this, tags)
        tagList.layoutManager = GridLayoutManager(this, 3)
        tagList.adapter = tagAdapter
        tagList.addItemDecoration(TagSpacingDecoration())
        tagAdapter.setSelectedPosition(0)
    }

    override fun onLoadStart() {
        waiting.show()
    }

    /**
     * With showError false this only dismisses the waiting dialog, which is how the success path
     * in createRoom uses it. ApiException messages come from ErrorMessages by errcode,
     * HttpException shows its message and status code, and RequestException shows its userMessage.
     */
    override fun onError(showError: Boolean, error: Throwable?) {
        waiting.dismiss()
        if (showError) {
            if (error is ApiException) {
                tip("无法创建房间 (${ErrorMessages.getRoomMessage(error.error.errcode)})")
            }
            else if (error is HttpException) {
                tip("无法创建房间 - ${error.message()} ${error.code()}")
            }
            else if (error is RequestException) {
                tip("无法创建房间 - ${error.userMessage}")
            }
            else {
                tip("无法创建房间")
            }

            if (error is ApiException) {
                // For this errcode a second dialog offers MyTalentsActivity with showTalentApply
                // set to true, and this screen finishes after opening it.
                if (error.error.errcode == 400619) {
                    CustomDialog.Builder(this)
                            .setTitle(R.string.dialog_title_tip)
                            .setMessage("创建房间需要通过服务资质审核！")
                            .setPositiveButton("去申请", DialogInterface.OnClickListener { _, _ ->
                                this.startActivity<MyTalentsActivity>(
                                        "showTalentApply" to true
                                )
                                finish()
                            })
                            .setNegativeButton(R.string.dialog_btn_cancel, null)
                            .show()
                }
            }
        }
    }

    private fun createRoom() {
        // Blank or whitespace-only input becomes null, so "  " sends no name rather than an empty
        // one.
        val name = roomName.text.toString().trim().run {
            if (isEmpty()) null else this
        }
        // A null adapter or selection gives a null type, and then openChatroom receives a null
        // type id.
        val type = (tagList.adapter as? TagAdapter)?.getSelectedTag()
        AppComponentHolder.appc.getApi()
                .openChatroom(name, type?.id?.toString())
                .compose(createConsumer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy({ onLoadStart() }, { e ->
                    // plain exceptions that map to an API error are reported as ApiException
                    var error = e
                    // Only non-ApiException Exceptions are converted, and only when
                    // ApiError.fromException finds a match. Other throwables reach onError
                    // unchanged and take its HttpException, RequestException or generic branch.
                    if (error !is ApiException && error is Exception) {
                        val apiError = ApiError.fromException(error)
                        if (apiError != null) {
                            error = ApiException(apiError, error)
                        }
                    }
                    onError(true, error)
                }) {
                    it.active = true //set room state to active
                    // The room and the "create" origin marker are stored in ObjectCache before
                    // ChatRoomActivity is started.
                    ObjectCache.getInstance().put("chatRoom", it)
                    ObjectCache.getInstance().put("stFrom", "create")
                    this.startActivity<ChatRoomActivity>()
                    // Hides the waiting dialog without showing any error, then this screen
                    // finishes.
                    onError(false, null)
                    finish()
                }
    }

    private inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener  {

        val textView: TextView = ButterKnife.findById(itemView, R.id.text)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // adapterPosition is NO_POSITION while the holder is not bound to a data position,
            // such as during removal, so such clicks are ignored.
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                tagAdapter.setSelectedPosition(position)
                tagAdapter.getSelectedTag()
            }
        }
    }

    /**
     * Holds at most one selected position, starting at NO_POSITION until setupTagList selects 0.
     */
    private inner class TagAdapter(context: Context, data: List<Room.RoomType>) : BaseRecyclerAdapter<Room.RoomType, RecyclerView.ViewHolder>(context, data) {

        fun isSelectedPosition(position: Int): Boolean = selectedPosition == position

        fun getSelectedTag(): Room.RoomType? = getItem(selectedPosition)

        private var selectedPosition = RecyclerView.NO_POSITION

        /**
         * Redraws only the two affected cells. Going from 0 to 2 calls notifyItemChanged(0) and
         * notifyItemChanged(2). Passing the current position again does nothing.
         */
        fun setSelectedPosition(new: Int) {
            if (selectedPosition != new) {
                val old = selectedPosition
                selectedPosition = new
                notifyItemChanged(old)
                notifyItemChanged(new)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createTagViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            return bindTag(holder as TagViewHolder, position)
        }

        private fun createTagViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
            // Builds the cell without an XML layout. The R.id.text id is what TagViewHolder's
            // findById looks up, so both must match.
            val ui = AnkoContext.create(context, parent, false)
            ui.themedTextView(R.style.Text_Title) {
                id = R.id.text
                textSize = 15f
                // 0xffffffff is opaque white in ARGB; toInt wraps it to -1, the Int form Android
                // color setters take.
                textColor = 0xffffffff.toInt()
                backgroundResource = R.drawable.bg_tag_white
                gravity = Gravity.CENTER
            }
            return TagViewHolder(ui.view)
        }

        /**
         * A null item leaves the holder untouched. Otherwise the cell's selected state mirrors
         * isSelectedPosition, so only the chosen tag is drawn as selected.
         */
        private fun bindTag(holder: TagViewHolder, position: Int) {
            val t = getItem(position)
            if (t != null) {
                holder.textView.text = t.name
                holder.itemView?.isSelected = isSelectedPosition(position)

            }
        }
    }

    /**
     * Adds UiConfig.pageSize above each cell and half of it on the left and right, leaving the
     * bottom as it is. With a pageSize of 20, each cell gets 20 on top and 10 per side, so
     * neighbouring cells sit 20 apart.
     */
    private class TagSpacingDecoration : RecyclerView.ItemDecoration() {
        private val topOffset = UiConfig.pageSize
        private val sideOffset = topOffset / 2
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            outRect.top = topOffset
            outRect.left = sideOffset
            outRect.right = sideOffset
        }
    }
}
