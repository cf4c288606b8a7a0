/*
 * Lets the user rename a chat room and choose its type from a grid of tags, then sends both to the
 * server. The room is read from ObjectCache once the activity is ready. The type list comes from
 * RoomStateManager and fills TagAdapter, whose single selected position is read when commit is
 * clicked. onLoadStart and onError toggle the commit button and the loading dialog around the
 * request. On success the updated Room is posted on RxBus and the activity finishes.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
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
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.wrapContent
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.base.app.hideSoftInput
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.auth.ErrorMessages
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.model.RoomMsgHolder
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.LoadingDialog
import xy.ixbero.vvlive.android.ui.UiConfig

class ModifyRoomInfoFragment : LazyFragment(), View.OnClickListener, ErrorHandler {

    @BindView(R.id.room_name)
    lateinit var roomName: EditText

    @BindView(R.id.list)
    lateinit var tagList: RecyclerView

    @BindView(R.id.commit)
    lateinit var commit: Button

    private lateinit var room: Room
    private lateinit var tagAdapter: TagAdapter
    private var loadingDialog: LoadingDialog? = null
    /**
     * Stays -1 when ObjectCache holds no Int under "chatSeq".
     */
    private var chatSeq: Int = -1

    override fun initData() {
        rootView?.let {
            // The bound views are only usable after this runs, so the later lifecycle methods
            // depend on initData being called first.
            ButterKnife.bind(this, it)
            commit.setOnClickListener(this)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_room_info
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        // The safe cast turns a missing or wrongly typed cache entry into null, which shows a tip
        // and closes the activity.
        val chatRoom = ObjectCache.getInstance().get("chatRoom") as? Room

        if (chatRoom == null) {
            tip("房间信息异常")
            activity?.finish()
            return
        }
        room = chatRoom

        chatSeq = ObjectCache.getInstance().get("chatSeq") as? Int ?: -1

        roomName.setText(chatRoom.name)
        tagAdapter = TagAdapter(context!!, ArrayList(16))
        RoomStateManager.roomTypeList()
                .compose(createConsumer())
                .map(TagListCopier)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = ::showTagTypes)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Puts the cursor after the prefilled name, for example at 5 for a five-character name.
        roomName.setSelection(roomName.text.length)
    }


    override fun onLoadStart() {
        commit.isEnabled = false
        // The dialog is created on the first load and cached in loadingDialog, so later submits
        // reuse the same instance.
        val dialog = loadingDialog ?: LoadingDialog(context, "请稍候...")
        .apply { loadingDialog = this }
        dialog.show()
    }

    override fun onError(showError: Boolean, e: Throwable?) {
        loadingDialog?.dismiss()
        commit.isEnabled = true

        // The success path calls this with showError false only to close the dialog and re-enable
        // the button.
        if (!showError) return

        when (e) {
            is ApiException -> {
                // errcode is mapped to a room-specific message by ErrorMessages.
                val code = e.error.errcode
                tip("修改失败 (${ErrorMessages.getRoomMessage(code)})")
            }
            is retrofit2.HttpException -> tip("修改失败 - ${e.message()} ${e.code()}")
            is xy.ixbero.vvlive.android.util.ErrorCodeException -> tip("修改失败 - ${e.userMessage}")
            else -> tip("修改失败")
        }
    }

    override fun onClick(v: View?) {
        val name = roomName.text.toString().trim()

        val selected = tagAdapter.selectedTag()
        // type is null when no tag is selected or when the selected tag equals the current
        // roomType, so an unchanged type is passed to the API as null.
        val type = selected?.let {
            val t = it
            if (t.id != room.roomType) {
                t.id.toString()
            } else {
                null
            }
        }

        if (v == commit) {
            // defer builds the API call only on subscription, so each click makes a fresh request
            // with the token current at that moment.
            val ob = Observable.defer {
                AppComponentHolder.appc.getApi().changeChatroomName(RoomStateManager.getToken(), room.id, name, type)
            }.compose(createConsumer())
            val single = RoomStateManager.wrapRequest(ob).observeOn(AndroidSchedulers.mainThread())

            single.subscribeBy(
                    { onLoadStart() },
                    {
                        var error: Throwable = it
                        // Wrap recognised failures so that their error code can be shown
                        if (error !is ApiException && error is Exception) {
                            // Exceptions that ApiError can recognise are wrapped as ApiException,
                            // so onError shows their mapped message instead of the generic text.
                            val apiError = ApiError.fromException(error)
                            if (apiError != null) {
                                error = ApiException(apiError, error)
                            }
                        }
                        onError(true, error)
                    },
                    onNext = {
                        tip("修改成功")

                        room.name = (name)
                        if (selected != null) {
                            // The local Room is updated only after the server accepts the change,
                            // so subscribers to RoomMsgHolder receive the new values.
                            room.roomType = (selected.id)
                        }

                        onError(false, null)
                        RxBus.instance.post(RoomMsgHolder(room))
                        roomName.hideSoftInput()
                        activity?.finish()
                    }
            )
        }
    }


    private fun showTagTypes(list: List<Room.RoomType>) {
        // Returns without doing anything when the fragment is no longer attached to a context.
        val context = context ?: return
        tagAdapter.setItems(list)
        val grid = GridLayoutManager(context, 3)
        tagList.layoutManager = grid
        tagList.adapter = tagAdapter
        tagList.addItemDecoration(TagItemDecoration())
        // indexOfFirst returns -1 when no tag matches; this equals RecyclerView.NO_POSITION, so no
        // tag is shown as selected.
        val position = list.indexOfFirst {
            it.id == room.roomType
        }
        tagAdapter.selectPosition(position)
    }

    private class TagItemDecoration() : RecyclerView.ItemDecoration() {
        private val topSpacing = UiConfig.pageSize
        /**
         * Each item gets half the spacing on both sides, so two neighbours end up a full
         * topSpacing apart.
         */
        private val sideSpacing = topSpacing / 2

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            outRect.top = topSpacing
            outRect.left = sideSpacing
            outRect.right = sideSpacing
        }
    }

    private inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val textView: TextView = ButterKnife.findById(itemView, R.id.text)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION while the adapter has pending updates; clicks during
            // that window are ignored.
            if (position != RecyclerView.NO_POSITION) {
                tagAdapter.selectPosition(position)
                tagAdapter.selectedTag()
            }
        }
    }

    private inner class TagAdapter(context: Context, data: List<Room.RoomType>) : BaseRecyclerAdapter<Room.RoomType, RecyclerView.ViewHolder>(context, data) {
        /**
         * Only one tag can be selected at a time; NO_POSITION means none is selected.
         */
        private var selectedPosition = RecyclerView.NO_POSITION

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createItemView(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as TagViewHolder, position)
        }

        fun selectPosition(position: Int) {
            // Rebinds both the old and the new row. For example, moving from 2 to 0 refreshes rows
            // 2 and 0 so only row 0 shows as selected.
            if (selectedPosition != position) {
                val pre = selectedPosition
                selectedPosition = position
                notifyItemChanged(pre)
                notifyItemChanged(position)
            }
        }

        fun createItemView(parent: ViewGroup, viewType: Int): TagViewHolder {
            val ui = AnkoContext.create(context, parent, false)
            with(ui) {
                themedTextView(R.style.Text_Title) {
                    // This id lets TagViewHolder find the TextView through findById.
                    id = R.id.text

                    textSize = 15f
                    setTextColor(0xFFFFFFFF.toInt())
                    setBackgroundResource(R.drawable.bg_button_w_transparent)
                    gravity = Gravity.CENTER
                }.layoutParams = RecyclerView.LayoutParams(wrapContent, dip(28))
            }
            return TagViewHolder(ui.view)
        }

        fun bindItem(holder: TagViewHolder, position: Int) {
            getItem(position)?.let {
                holder.textView.text = it.name
                // Marks the row as selected when it matches selectedPosition, so its look follows
                // the selection.
                holder.itemView?.isSelected = isSelectedPosition(position)
            }
        }

        fun isSelectedPosition(position: Int): Boolean {
            return this@TagAdapter.selectedPosition == position
        }

        /**
         * onClick uses the returned tag both to build the type parameter and to update roomType
         * after a successful change.
         */
        fun selectedTag(): Room.RoomType? = getItem(selectedPosition)

    }
}
