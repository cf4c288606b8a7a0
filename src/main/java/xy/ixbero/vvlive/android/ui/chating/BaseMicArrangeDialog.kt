/*
 * Shows a bottom sheet that lists mic slots and lets the user pick one. The host calls setMicData
 * with the items, an optional Seat and a MicActionListener before the sheet appears. On each
 * resume, the code builds or refreshes the MicAdapter from that list and then expands the sheet.
 * Each row is built by createItemView and filled by bindItem, and subclasses may override both. A
 * tap on a row's action button goes through MicViewHolder to notifyMicSelected, which passes the
 * row position and the seat index to the listener.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.base.ui.util.DensityUtil
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.themedButton
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.wrapContent
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.BottomSheetFragment
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.Seat
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.UiConfig

/**
 * Subclasses may swap the layout through layoutId, but that layout must contain views with the ids
 * list and cancel, because createView looks both up and uses them directly.
 */
abstract class BaseMicArrangeDialog : BottomSheetFragment(), View.OnClickListener {
    /**
     * Fetched once, when the fragment is constructed, and used only by bindItem to load avatars.
     */
    private val imageLoader = AppComponentHolder.appc.getGlideRequests()

    init {
        // Called in init so the style is already set when the dialog is created later.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_CustomDialog_InApp_BottomSheet)
    }

    protected open val layoutId
        get() = R.layout.layout_chat_room_arrange_mic

    lateinit var list: RecyclerView
    lateinit var cancel: Button

    private var adapter: MicAdapter? = null

    /**
     * The setters are private, so only setMicData assigns these three fields, and onDismiss later
     * clears listener and room.
     */
    protected var micList: List<MicItem>? = null
        private set
    protected var listener: MicActionListener? = null
        private set
    protected var room: Seat? = null
        private set

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutId, container, false)?.also { root ->
            list = root.findViewById(R.id.list)
            cancel = root.findViewById(R.id.cancel)
            // onCancel is reported before dismissing because dismissing leads to onDismiss, which
            // sets listener to null.
            cancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener?.onCancel()
                    dismissAllowingStateLoss()
                }
            })

            // Runs after list and cancel are assigned, so overrides can use them.
            onViewInflated(root)
        }
    }

    open fun onViewInflated(root: View) {}

    override fun onClick(v: View) {}

    /**
     * Only stores the values; the adapter picks up the new list on the next onResume. If this was
     * never called, micList stays null and onResume closes the sheet.
     */
    fun setMicData(micList: List<MicItem>, room: Seat?, listener: MicActionListener?) {
        this.micList = micList
        this.listener = listener
        this.room = room
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val list = micList
        val room = this.room


        // The list is hidden only when a seat is given and there are no items. For example, room
        // set with an empty list gives GONE, while room null with an empty list stays VISIBLE.
        if (room != null && (list == null || list.isEmpty())) {
            this.list.visibility = View.GONE
        } else {
            this.list.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        val adapter = adapter
        val micList = micList

        if (micList == null) {
            dismissAllowingStateLoss()
        } else {
            // The first resume creates the layout manager and adapter; later resumes reuse the
            // adapter and give it the current list.
            if (adapter == null) {
                // If there is no context yet, the method returns with adapter still null, so the
                // next onResume tries again.
                val context = context ?: return
                val newAdapter = MicAdapter(context, micList)
                list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                list.adapter = newAdapter

                this.adapter = newAdapter
            } else {
                // 数据变化，应该更新
                adapter.setItems(micList)
            }

            // Posted to the list so the sheet expands after the list has been given its new items
            // and laid out.
            list.post { expandBottomSheet() }
        }
    }

    /**
     * Looks up the design_bottom_sheet frame inside the BottomSheetDialog and sets its behavior to
     * expanded, so the sheet opens at full height instead of its peek height.
     */
    fun expandBottomSheet() {
        @Suppress("CAST_NEVER_SUCCEEDS")
        val d = dialog as BottomSheetDialog
        val bottomSheet = d.findViewById<View>(R.id.design_bottom_sheet)
        if (bottomSheet != null && bottomSheet is FrameLayout) {
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Only listener and room are cleared; micList and the adapter remain. A later resume without a
     * new setMicData call shows the old items, but taps reach no listener.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)

        listener = null
        room = null
    }

    /**
     * The action is the seat index, or -1 when no seat is set. For example, tapping row 2 with no
     * seat calls onItemAction(2, -1).
     */
    protected fun notifyMicSelected(index: Int) {
        val action = room?.getIndex() ?: -1
        listener?.onItemAction(index, action)
    }

    /**
     * The ids index, avatar, name and action must stay in any override, because MicViewHolder
     * looks up each of them and uses it without a null check.
     */
    protected open fun createItemView(parent: ViewGroup, viewType: Int): View {
        return AnkoContext.create(context!!, parent, false).apply {
            linearLayout {
                backgroundResource = R.drawable.selector_list_item_white
                minimumHeight = dip(48)
                gravity = Gravity.CENTER_VERTICAL
                themedTextView(R.style.Text_Title_Name) {
                    id = R.id.index
                    minWidth = dip(24)
                    gravity = Gravity.CENTER
                }.lparams(width = wrapContent, height = wrapContent) {
                    leftMargin = UiConfig.cacheSize
                }

                imageView {
                    id = R.id.avatar
                }.lparams(width = dip(32), height = dip(32)) {
                    leftMargin = UiConfig.cacheSize
                }

                themedTextView(R.style.Text_Title_Name) {
                    id = R.id.name
                }.lparams(width = wrapContent, height = wrapContent) {
                    leftMargin = UiConfig.cacheSize
                    // A weight of 1 lets the name take the leftover width, which pushes the button
                    // to the right edge.
                    weight = 1f
                }

                themedButton(R.style.MjButton_InApp) {
                    id = R.id.action
                    textSize = 12f
                    text = "上麦"

                    minHeight = 0
                    minWidth = dip(32)
                }.lparams(width = wrapContent, height = dip(24)) {
                    rightMargin = UiConfig.cacheSize
                }
            }.layoutParams = RecyclerView.LayoutParams(matchParent, wrapContent)
        }.view
    }

    protected open fun bindItem(holder: MicViewHolder, position: Int, item: MicItem) {
        // Row numbers are one-based and padded to two digits. For example, position 0 shows "01"
        // and position 9 shows "10".
        holder.indexView.text =
                with(position + 1) {
                    if (this < 10) {
                        "0${this}"
                    } else {
                        this.toString()
                    }
                }

        val user = item.user

        // With a user, the avatar is loaded as a 32dp circle and the button is enabled; otherwise
        // the default avatar is shown, the name is blank and the button is disabled.
        if (user != null) {
            imageLoader.load(user.getHeadImageUrl())
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .centerCrop()
                    .circleCrop()
                    .override(DensityUtil.dp(32), DensityUtil.dp(32))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.avatarView)

            holder.nameView.text = user.nickname
            holder.actionButton.isEnabled = true
        } else {
            holder.avatarView.imageResource = R.drawable.ic_default_avatar
            holder.nameView.text = ""
            holder.actionButton.isEnabled = false
        }
    }

    class MicItem(val user: User)
    interface MicActionListener {
        fun onItemAction(index: Int, action: Int): Boolean

        fun onCancel()
    }

    protected inner class MicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val indexView: TextView = itemView.findViewById(R.id.index)
        val avatarView: ImageView = itemView.findViewById(R.id.avatar)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val actionButton: Button = itemView.findViewById(R.id.action)

        init {
            actionButton.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // Clicks are ignored while the holder has no adapter position, for example while its
            // item is being removed. Otherwise the zero-based position is reported.
            if (position != RecyclerView.NO_POSITION) {
                notifyMicSelected(position)
            }
        }
    }

    private inner class MicAdapter(context: Context, list: List<MicItem>) : BaseRecyclerAdapter<MicItem, RecyclerView.ViewHolder>(context, list) {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            // The cast holds because onCreateViewHolder only returns holders made by createHolder.
            return bindHolder(holder as MicViewHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createHolder(parent, viewType)
        }

        fun createHolder(parent: ViewGroup, viewType: Int): MicViewHolder {
            val view = createItemView(parent, viewType)
            return MicViewHolder(view)
        }


        fun bindHolder(holder: MicViewHolder, position: Int) {
            // Binding is skipped when getItem gives null for the position.
            getItem(position)?.let { item ->
                bindItem(holder, position, item)
            }
        }
    }
}
