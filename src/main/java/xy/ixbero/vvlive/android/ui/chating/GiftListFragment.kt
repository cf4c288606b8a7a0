/*
 * Shows a bottom-anchored dialog where the user picks a gift, a quantity and one or more
 * receivers, then reports that choice to a listener. bind stores the gifts, receivers and listener
 * without touching any views. The next onResume after onActivityCreated builds or refreshes both
 * adapters and resets the quantity and selections. Taps reach onClick and the view holders;
 * confirmGifts collects the receivers, checks the diamond balance and calls the listener before
 * dismissing. The host adapter keeps a single selected position plus a bit array for
 * multi-selection, and setHost rewrites the header label whenever either one changes.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.transition.TransitionManager
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.ListPopupWindow
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.bitset.BitArray
import butterknife.BindView
import butterknife.ButterKnife
import com.wdullaer.materialdatetimepicker.GravitySnapHelper
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.adapter.SimpleListAdapter
import xy.ixbero.android.base.app.BaseDialogFragment
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.enums.Room
import xy.ixbero.vvlive.android.gift.model.AnimResource
import xy.ixbero.vvlive.android.gift.model.GiftItem as Gift
import xy.ixbero.vvlive.android.gift.model.GiftManager
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.util.SpanBuilder
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.user.WalletActivity
import xy.ixbero.vvlive.android.user.UserManager
import xy.ixbero.vvlive.android.view.chat.GroupSnapHelper

/**
 * Dialog fragment that is also the click listener for its root view and header controls; onResume
 * reads giftItems and receivers, which only bind assigns.
 */
class GiftListFragment : BaseDialogFragment(), View.OnClickListener {

    /**
     * Callback for the final choice; it is invoked only from confirmGifts, after the receivers and
     * the balance have been checked.
     */
    interface GiftSelectListener {
        fun onGiftSelected(gift: Gift, receivers: List<User>, count: Int)
    }

    @BindView(R.id.host)
    lateinit var host: TextView
    @BindView(R.id.host_group)
    lateinit var hostGroup: View
    @BindView(R.id.host_indicator)
    lateinit var hostIndicator: View
    @BindView(R.id.gift_count)
    lateinit var giftCount: TextView
    @BindView(R.id.gift_count_indicator)
    lateinit var giftCountIndictor: View
    @BindView(R.id.gift_count_panel)
    lateinit var giftCountPanel: View
    @BindView(R.id.diamond_count)
    lateinit var diamondText: TextView
    @BindView(R.id.deposit)
    lateinit var deposit: Button
    @BindView(R.id.gift_list)
    lateinit var giftList: RecyclerView
    @BindView(R.id.host_list)
    lateinit var hostList: RecyclerView
    @BindView(R.id.give_all)
    lateinit var hostSelectAll: View
    @BindView(R.id.host_panel)
    lateinit var hostPanel: View
    @BindView(R.id.giving)
    lateinit var giving: View

    /**
     * Page-reordered gift cells built by bind, with placeholder in every slot that has no real
     * gift.
     */
    private var giftItems: List<GiftItem>? = null
    private var receivers: List<User>? = null
    private var room: Room? = null
    private var giftAdapter: GiftAdapter? = null
    private var hostAdapter: HostAdapter? = null
    /**
     * Index into receivers for single selection; -1 means none, which onResume turns into
     * select-all when there are at least two receivers.
     */
    private var selectedHost = -1
    /**
     * Set by onActivityCreated so that only the first onResume after view creation rebuilds the
     * lists; later resumes only refresh the balance text.
     */
    private var needsRefresh: Boolean = false
    private var listener: GiftSelectListener? = null
    /**
     * One shared instance used to pad pages; bind tests each entry against it with != to skip
     * padding.
     */
    private val emptyGift: Gift = Gift()
    /**
     * One shared cell for empty slots; the adapter hides it and the gift holder ignores taps on
     * it, both by comparing against this instance.
     */
    private val placeholder: GiftItem = GiftItem(emptyGift)
    /**
     * Quantity multiplied into the cost check and passed to the listener; it is reset to 1 on
     * refresh and when a random gift is picked.
     */
    private var giftCountValue = 1
    /**
     * Reused scratch list refilled by confirmGifts; only a copy made with toList leaves the
     * fragment.
     */
    private val selectedHosts: ArrayList<User> = ArrayList<User>(10)

    init {
        // Set in init so the no-title style is in place before onCreateDialog runs.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    /**
     * Preset quantities for the count popup; HostPopupClickListener indexes this list by the
     * clicked row, so its order must match the rows CountAdapter shows.
     */
    private val countPool by lazy {
        listOf(
                CountOption(1,"一心一意"),
                CountOption(10,"十全十美"),
                CountOption(66,"一切顺利"),
                CountOption(99,"地久天长"),
                CountOption(188,"要抱抱"),
                CountOption(520,"我爱你"),
                CountOption(1314,"一生一世")
        )
    }
    /**
     * Lazy so that the popup is built on first use, after ButterKnife has bound giftCountPanel for
     * the anchor; context!! throws if the fragment is detached at that moment.
     */
    private val countSelector: ListPopupWindow by lazy {
        val context = context!!
        ListPopupWindow(context).apply {
            isModal = true
            anchorView = giftCountPanel
            setBackgroundDrawable(ColorDrawable(0xFF000000.toInt()))
            verticalOffset = 0
            val options = countPool
            width = activity.dip(140)
            horizontalOffset = -activity.dip(12)
            setAdapter(CountAdapter(context, options))

            // One listener instance handles both row clicks and dismissal, so the indicator turns
            // back however the popup closes.
            HostPopupClickListener().let {
                setOnItemClickListener(it)
                setOnDismissListener(it)
            }
        }
    }

    /**
     * Balance read fresh on each access; it falls back to 0 when the user, wallet or diamond value
     * is null.
     */
    private val diamonds: Int
        get() = UserManager.instance.user?.wallet?.diamonds?.toInt() ?: 0

    /**
     * Prepares data only: pads the gifts to whole pages, reorders each page for the grid, and
     * clamps selectedIndex; the views pick this up on the next refreshing onResume.
     */
    fun bind(
            room: Room,
            gift: List<Gift>,
            receivers: List<User>,
            selectedIndex: Int,
            listener: GiftSelectListener?) {

        this.room = room
        this.receivers = receivers

        // Rounds the size up to a multiple of 8: 13 gifts give (12/8+1)*8 = 16 and 8 give 8; an
        // empty list gives ((-1)/8+1)*8 = 8, because integer division truncates toward zero.
        val fitGiftPerPage = ((gift.size - 1)/ 8 + 1) * 8

        // Pad the gifts to whole pages of 8 with empty entries
        val source =
                if (fitGiftPerPage != gift.size) {
                    val li = ArrayList<Gift>(fitGiftPerPage)
                    li.addAll(gift)

                    val emptyCount = fitGiftPerPage - gift.size
                    repeat(emptyCount) {
                        li.add(emptyGift)
                    }
                    li
                } else {
                    gift
                }

        // Starts every slot as placeholder, so any slot the loop below does not fill stays an
        // invisible cell.
        val items = ArrayList<GiftItem>(source.size).apply {
            repeat(source.size) {
                add(placeholder)
            }
        }

        // Reorder each page so the two-row horizontal grid shows gifts row by row
        for ((index, item) in source.withIndex()) {
            val page = index / 8
            val i = index % 8
            // For i = 0..7 this yields 0,2,4,6,1,3,5,7; the two-row horizontal grid fills column
            // by column, so gifts 0–3 land across the top row and 4–7 across the bottom, e.g. i=5
            // gives 10%8 + 10/8 = 3, which is bottom row, second column.
            val newPos = i * 2 % 8 + i * 2 / 8

            // Padding entries are skipped so their slot keeps the placeholder.
            if (item != emptyGift) {
                items[newPos + page * 8] = GiftItem(item)
            }
        }

        giftItems = items
        this.listener = listener
        selectedHost = selectedIndex

        // An out-of-range index falls back to the first receiver, or to -1 when the list is empty;
        // negative indexes are kept as they are.
        if (selectedHost >= receivers.size) {
            selectedHost = if (receivers.isNotEmpty()) 0 else -1
        }
    }

    /**
     * Uses TransparentDialog so the fragment's root fills the window over a see-through
     * background.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return TransparentDialog(context, theme)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Cleared so that no callback fires once the dialog is gone.
        listener = null
    }

    /**
     * Returns true when it opened the panel; the delayed transition on the root animates the
     * visibility change, and the indicator turns to 180 when open and 0 when closed, only if it is
     * not already there.
     */
    private fun toggleHostPanel(): Boolean {
        return if (!isHostPanelVisible) {
            TransitionManager.beginDelayedTransition(rootView as ViewGroup)
            hostPanel.visibility = View.VISIBLE

            if (hostIndicator.rotation != 180f) {
                hostIndicator.animate().rotation(180f).start()
            }
            true
        } else {
            TransitionManager.beginDelayedTransition(rootView as ViewGroup)
            hostPanel.visibility = View.GONE

            if (hostIndicator.rotation != 0f) {
                hostIndicator.animate().rotation(0f).start()
            }
            false
        }
    }

    /**
     * Close-only variant that does nothing when the panel is already hidden; it is used on refresh
     * and after a single host is chosen.
     */
    private fun hideHostPanel() {
        if (isHostPanelVisible) {
            TransitionManager.beginDelayedTransition(rootView as ViewGroup)
            hostPanel.visibility = View.GONE

            if (hostIndicator.rotation != 0f) {
                hostIndicator.animate().rotation(0f).start()
            }
        }
    }

    private val isHostPanelVisible get() = hostPanel.visibility == View.VISIBLE

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_gifts, container, false).apply {
            // Binding must come first, because the listener calls below read the bound fields.
            ButterKnife.bind(this@GiftListFragment, this)

            // The root takes clicks too, so taps outside the content reach onClick as rootView.
            setOnClickListener(this@GiftListFragment)
            hostGroup.setOnClickListener(this@GiftListFragment)
            deposit.setOnClickListener(this@GiftListFragment)
            giftCountPanel.setOnClickListener(this@GiftListFragment)
            hostSelectAll.setOnClickListener(this@GiftListFragment)
            giving.setOnClickListener(this@GiftListFragment)
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        when (v) {
            // A tap outside first closes an open host panel, and only a later tap dismisses the
            // dialog.
            rootView -> {
                if (isHostPanelVisible) {
                    toggleHostPanel()
                } else {
                    dismissAllowingStateLoss()
                }
            }
            hostGroup -> {
                toggleHostPanel()
            }
            deposit -> {
                openWallet()
            }
            giftCountPanel -> {
                val gift = getSelectedGift()
                // Random gifts get a toast instead of the quantity menu.
                if (gift != null && gift.gift.isRandomGift) {
                    Toast.makeText(activity, "${gift.gift.name} 不可选择数量", Toast.LENGTH_SHORT).show()
                } else {
                    showGiftCountMenu()
                }
            }
            hostSelectAll -> {
                // Flips between all and none; selectAll does nothing to the bits with fewer than
                // two hosts, so the button state is read back from the adapter.
                hostAdapter?.apply {
                    selectAll(!isAllSelected())
                    hostSelectAll.isSelected = isAllSelected()
                }
            }
            giving -> {
                confirmGifts()
            }
        }
    }

    /**
     * Returns the adapter's item at selectedPosition, which is -1 after each refresh until a gift
     * is tapped.
     */
    private fun getSelectedGift(): GiftItem? {
        return giftAdapter?.let {
            it.getItem(it.selectedPosition)
        }
    }

    /**
     * Collects the receivers (the one at selectedPosition in single mode, or each checked index in
     * list order in multi mode), then requires a gift and at least one receiver, checks the total
     * cost, notifies the listener and dismisses.
     */
    private fun confirmGifts() {
        val gift = getSelectedGift()
        selectedHosts.clear()
        val hosts = hostAdapter.let {
            if (it == null) {
                null
            } else {
                it.getItem(it.selectedPosition)
                when {
                    it.hasMultiSelection().not() -> {
                        it.getItem(it.selectedPosition)?.let { user ->
                            selectedHosts.add(user)
                        }
                    }
                    else -> {
                        val all = it.selection
                        repeat(it.itemCount) { index ->
                            if (all.isBitSet(index)) {
                                it.getItem(index)?.let { user ->
                                    selectedHosts.add(user)
                                }
                            }
                        }
                    }
                }

                // Copies so that the list handed to the listener is not changed by later reuse of
                // selectedHosts.
                selectedHosts.toList()
            }
        }

        // With no gift or no receivers, it shows a toast and the dialog stays open.
        if (gift == null || hosts == null || hosts.isEmpty()) {
            Toast.makeText(activity, "未选择礼物", Toast.LENGTH_SHORT).show()
            return
        }

        // Total cost is price × quantity × receivers: for example 10 × 66 × 3 = 1980, compared
        // against the balance; if that is short, the wallet opens instead of sending.
        if (gift.price() * giftCountValue * hosts.size > diamonds) {
            Toast.makeText(activity, "钻石不足, ${hosts[0].nickname}将无法收到您的心意", Toast.LENGTH_SHORT).show()
            openWallet()
            return
        }

        // The listener is called before dismissing, because onDismiss clears it.
        listener?.onGiftSelected(gift.gift, hosts, giftCountValue)
        dismissAllowingStateLoss()
    }

    private fun openWallet() {
        // Opens the wallet screen with the extra "deposit" set to 2; the dialog is left open.
        startActivity(Intent(activity, WalletActivity::class.java).apply {
            putExtra("deposit", 2)
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A new view means the adapters must be attached and the state reset on the next resume.
        needsRefresh = true
    }

    /**
     * Forces the quantity back to 1 when the newly selected gift is random, so an earlier menu
     * choice does not carry over to it.
     */
    private fun resetGiftCount(position: Int) {
        val gift = getSelectedGift()
        if (gift != null && gift.gift.isRandomGift) {
            giftCountValue = 1
            giftCount.text = "$giftCountValue"
        }
    }

    override fun onResume() {
        super.onResume()
        // Balance text is refreshed on every resume, for example after returning from the wallet.
        diamondText.text = diamonds.toString()
        if (needsRefresh) {
            needsRefresh = false
            giftCountValue = 1
            hideHostPanel()
            giftCount.text = "$giftCountValue"

            var gifts = giftAdapter
            if (gifts == null) {
                // If there is no context, onResume returns early and skips the rest of the
                // refresh.
                val context = context ?: return
                gifts = GiftAdapter(context, giftItems)
                giftAdapter = gifts
                giftList.adapter = gifts
                giftList.layoutManager =
                        GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)

                // Built with 8, the same page size that bind pads to and that the four-column,
                // two-row cells fill.
                GroupSnapHelper(8).apply {
                    attachToRecyclerView(giftList)
                }
            } else {
                gifts.setItems(giftItems)
            }
            // Clears the gift selection, so no gift counts as chosen until the user taps one.
            gifts.select(-1)

            var hosts = hostAdapter
            if (hosts == null) {
                val context = context ?: return
                hosts = HostAdapter(context, receivers)
                hostAdapter = hosts
                hostList.adapter = hosts
                hostList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

                GravitySnapHelper(Gravity.START).apply {
                    attachToRecyclerView(hostList)
                }
            } else {
                hosts.setItems(receivers)
            }

            // With no preselected host it tries select-all; with fewer than two hosts that fails
            // and it selects the first host, or none. Otherwise it selects the given host and
            // clears multi-selection.
            if (selectedHost < 0) {
                hosts.select(-1)
                if (hosts.selectAll(true).not()) {
                    hosts.select(if (hosts.isEmpty.not()) 0 else -1)
                }
            } else {
                hosts.select(selectedHost)
                hosts.selectAll(false)
            }
            // Keeps the select-all button in step with the adapter after either branch.
            hostSelectAll.isSelected = hosts.isAllSelected()
        }
    }

    /**
     * HostPopupClickListener.onDismiss turns the indicator back to 0.
     */
    private fun showGiftCountMenu() {
        countSelector.show()
        if (giftCountIndictor.rotation != 180f) {
            giftCountIndictor.animate().rotation(180f).start()
        }
    }

    /**
     * A non-null user puts its nickname in the label and closes the panel. Null builds the
     * multi-selection summary: the first checked nickname, then the count, e.g. bits 1 and 3 of 4
     * set give item 1's nickname and 2. It also syncs the select-all button.
     */
    private fun setHost(user: User?) {
        if (user != null) {
            host.text = user.nickname
            hideHostPanel()
        } else {
            hostAdapter?.let {
                hostSelectAll.isSelected = it.isAllSelected()
                val selection = it.selection
                var received = ""
                var count = 0
                var i = 0
                val size = it.itemCount
                while (i < size) {
                    if (selection.isBitSet(i)) {
                        if (count == 0) {
                            received = it.getItem(i)?.nickname ?: ""
                        }
                        ++count
                    }
                    ++i
                }
                val reb = SpanBuilder().apply {
                    append(received)
                    appendColored(0xFFFFFFFF.toInt(), " 等")
                    appendColored(0xFFE53935.toInt(), "$count")
                    appendColored(0xFFFFFFFF.toInt(), "人")
                }
                host.text = reb.build()
            }
        }
    }

    /**
     * Makes the window see-through, anchored at the bottom and full size, so the fragment's root
     * covers the screen and receives outside taps.
     */
    private class TransparentDialog(context: Context?, theme: Int) : AppCompatDialog(context, theme) {
        private val background = ColorDrawable(0)

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            window?.let {
                it.setBackgroundDrawable(background)
                it.attributes = it.attributes.apply {
                    gravity = Gravity.BOTTOM
                }
                it.setLayout(matchParent, matchParent)
            }
        }
    }

    /**
     * One preset quantity with its label text.
     */
    class CountOption(val count: Int, val text: CharSequence)

    /**
     * Popup row adapter; item ids are just the positions.
     */
    private class CountAdapter(context: Context, data: List<CountOption>) : SimpleListAdapter<CountOption>(context, data) {
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = getItem(position)

            // Rows are built once through Anko when convertView is null; recycled rows are reused
            // and found again by the text1/text2 ids, with the count in text1 and the label in
            // text2.
            val view = convertView ?: AnkoContext.create(context, parent, false).apply {
                linearLayout {
                    gravity = Gravity.CENTER_VERTICAL
                    themedTextView(R.style.Text_Item) {
                        id = android.R.id.text1
                        textColor = 0xFFFFBD08.toInt()
                        minWidth = dip(48)
                    }.lparams {
                        leftMargin = UiConfig.pageSize
                    }
                    themedTextView(R.style.Text_Item) {
                        id = android.R.id.text2
                        textColor = 0xFFFFFFFF.toInt()
                    }.lparams {
                        weight = 1f
                    }
                }.layoutParams = AbsListView.LayoutParams(matchParent, dip(24))
            }.view

            val text1 = view.findViewById<View>(android.R.id.text1) as TextView
            val text2 = view.findViewById<View>(android.R.id.text2) as TextView
            item?.let {
                text1.text = "${it.count}"
                text2.text = it.text
            }

            return view
        }
    }

    /**
     * Handles row clicks and dismissal of the quantity popup.
     */
    internal inner class HostPopupClickListener : AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Ignores positions outside countPool.
            if (position < 0  || position >= countPool.size) {
                return
            }

            // The chosen quantity applies to the next confirmGifts and is shown in the header.
            giftCountValue = countPool[position].count
            giftCount.text = "$giftCountValue"
            countSelector.dismiss()
        }

        /**
         * Runs on any dismissal and turns the indicator back to 0.
         */
        override fun onDismiss() {
            if (giftCountIndictor.rotation != 0f) {
                giftCountIndictor.animate().rotation(0f).start()
            }
        }
    }

    /**
     * Wraps a gift for the grid; previewUrl prefers the local preview file of its animation
     * resource as a file URI, otherwise the gift's own preview image.
     */
    private class GiftItem(val gift: Gift) {
        /**
         * Looked up once by gift id at construction; null leaves previewUrl on the gift's own
         * image.
         */
        private var resource: AnimResource? = GiftManager.instance.getGift(gift.id)

        fun price(): Int = gift.price

        fun previewUrl(): String =
                resource?.let {
                    Uri.fromFile(it.previewFile).toString()
                } ?: gift.previewImg1x
    }

    /**
     * A tap selects the gift unless its cell is the placeholder.
     */
    private inner class GiftViewHolder (view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val icon: ImageView = itemView.findViewById<View>(R.id.icon) as ImageView
        val text: TextView = itemView.findViewById<View>(R.id.text) as TextView

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {

            // Taps while the position is NO_POSITION (during layout changes) are ignored.
            val position = adapterPosition.takeUnless {
                it == RecyclerView.NO_POSITION
            } ?: return

            giftAdapter?.let {
                if (it.getItem(position) != placeholder) {
                    it.select(position)
                    resetGiftCount(position)
                }
            }

        }
    }

    /**
     * Single-selection grid adapter; changing the selection redraws only the old and new cells.
     */
    private inner class GiftAdapter(context: Context, list: List<GiftItem>?) : BaseRecyclerAdapter<GiftItem, GiftViewHolder>(context, list) {

        /**
         * Starts at 0, but onResume sets it to -1 on every refresh.
         */
        var selectedPosition: Int = 0
            private set

        private val imageLoader: ImageLoader = AppComponentHolder.appc.getGlideRequests()

        fun select(position: Int) {
            if (selectedPosition != position) {
                val previous = selectedPosition
                selectedPosition = position
                notifyItemChanged(previous)
                notifyItemChanged(position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
            val ui = AnkoContext.create(context, parent, false)
            ui.apply {
                verticalLayout {
                    val spacing = UiConfig.pageSize
                    setPadding(spacing, spacing, spacing, spacing)
                    gravity = Gravity.CENTER_HORIZONTAL
                    // A quarter of the device width per cell gives four columns per screen, which
                    // with two rows fills one page of 8.
                    layoutParams = RecyclerView.LayoutParams(UiConfig.deviceWidth / 4, wrapContent)
                    backgroundResource = R.drawable.bg_gift

                    imageView {
                        id = R.id.icon
                        setImageResource(R.mipmap.ic_gift_1)
                    }.lparams(dip(56), dip(56))

                    linearLayout {
                        imageView {
                            setImageResource(R.mipmap.ic_diamond)
                        }.lparams(dip(12), dip(12))
                        textView {
                            id = R.id.text
                            val textPadding = dip(6)
                            setPadding(textPadding, textPadding, textPadding, textPadding)
                            compoundDrawablePadding = dip(4)
                            textSize = 12f
                            textColor = 0xFFFFFFFF.toInt()
                        }
                        gravity = Gravity.CENTER_VERTICAL
                    }.lparams {
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                }
            }
            return GiftViewHolder(ui.view)
        }

        override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
            val item = getItem(position) ?: return
            // Placeholder cells are made invisible rather than removed, so the page layout keeps
            // its slots.
            if (item == placeholder) {
                holder.itemView.visibility = View.INVISIBLE
                return
            }

            // Reset to visible because recycled holders may have been hidden by a placeholder.
            holder.itemView.visibility = View.VISIBLE

            holder.text.text = "${item.price()}"
            // The selected state on the item view marks the chosen gift.
            holder.itemView.isSelected = isSelected(position)
            imageLoader.load(item.previewUrl()).into(holder.icon)
        }

        fun isSelected(position: Int): Boolean = position == selectedPosition
    }

    /**
     * In single mode a tap moves the selection; in multi mode it toggles that host's bit.
     */
    private inner class HostViewHolder(item: View) : RecyclerView.ViewHolder(item), View.OnClickListener {
        val icon: ImageView = itemView.findViewById<View>(R.id.icon) as ImageView
        val text: TextView = itemView.findViewById<View>(R.id.text) as TextView
        val checkbox: View = itemView.findViewById<View>(R.id.checkbox)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = adapterPosition.takeUnless {
                it == RecyclerView.NO_POSITION
            } ?: return

            hostAdapter?.let {
                if (!it.hasMultiSelection()) {
                    it.select(position)
                } else {
                    it.setChecked(position, !it.isChecked(position))
                }

            }
        }
    }

    /**
     * Works in two modes: single selection through selectedPosition, and multi-selection whenever
     * any bit of selection is set; clearing the last bit returns it to single mode.
     */
    private inner class HostAdapter(context: Context, list: List<User>?) : BaseRecyclerAdapter<User, HostViewHolder>(context, list) {

        var selectedPosition = -1
            private set

        /**
         * Bit i set means receiver i is checked; no bits set means single mode.
         */
        val selection = BitArray(0)

        private val imageLoader: ImageLoader = AppComponentHolder.appc.getGlideRequests()

        /**
         * Always refreshes the header through setHost, even when the position is unchanged.
         */
        fun select(position: Int) {
            if (selectedPosition != position) {
                val previous = selectedPosition
                selectedPosition = position
                notifyItemChanged(previous)
                notifyItemChanged(position)
            }
            setHost(getItem(position))
        }

        fun hasMultiSelection(): Boolean = selection.bits != 0

        /**
         * Clearing the last bit redraws every row so the single selection shows again, and the
         * label shows that host; otherwise only the toggled row is redrawn and the label shows the
         * multi summary.
         */
        fun setChecked(index: Int, checked: Boolean) {
            selection.setBit(index, checked)
            if (selection.bits == 0) {
                notifyDataSetChanged()
                setHost(getItem(selectedPosition))
            } else {
                notifyItemChanged(index)
                setHost(null)
            }
        }

        // True when the bit of every item is set
        fun isAllSelected(): Boolean {
            // For 3 items, (1 shl 3) - 1 = 7, binary 111, so all three bits must be set.
            return ((1 shl itemCount) - 1) == selection.bits
        }

        /**
         * With two or more items it sets or clears every bit, redraws, updates the label and
         * returns true; with 0 or 1 items it clears the bits and returns false, so callers fall
         * back to a single selection.
         */
        fun selectAll(all: Boolean): Boolean {
            val count = itemCount
            if (count > 1) {
                if (all) {
                    for (i in 0 until count) {
                        selection.setBit(i, all)
                    }
                } else {
                    selection.clearAll()
                }
                notifyDataSetChanged()
                if (all) {
                    setHost(null)
                } else {
                    setHost(getItem(selectedPosition))
                }
                return true
            } else {
                selection.clearAll()
                notifyDataSetChanged()
                return false
            }
        }

        /**
         * A 72dp cell with a 36dp avatar, a check mark pulled over the avatar's top-right by a
         * negative margin, and a one-line name below.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HostViewHolder {
            val ui = AnkoContext.create(context, parent, false)
            ui.apply {
                relativeLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    padding = UiConfig.pageSize

                    imageView {
                        id = R.id.icon
                    }.lparams(dip(36), dip(36)) {
                        addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }

                    imageView {
                        id = R.id.checkbox
                        imageResource = R.mipmap.ic_hook_checked
                    }.lparams {
                        addRule(RelativeLayout.ALIGN_TOP, R.id.icon)
                        addRule(RelativeLayout.RIGHT_OF, R.id.icon)
                        leftMargin = -UiConfig.pageSize
                    }

                    textView {
                        id = R.id.text
                        padding = dip(4)
                        textSize = 10f
                        maxLines = 1
                        gravity = Gravity.CENTER
                    }.lparams {
                        addRule(RelativeLayout.BELOW, R.id.icon)
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)

                        leftMargin = dip(4)
                        rightMargin = dip(4)
                    }

                }.layoutParams = RecyclerView.LayoutParams(dip(72), dip(72))
            }
            return HostViewHolder(ui.view)
        }

        override fun onBindViewHolder(holder: HostViewHolder, position: Int) {
            val item = getItem(position) ?: return

            holder.text.text = item.nickname
            // The avatar is circle-cropped, with a default image shown while it loads.
            imageLoader.load(item.getHeadImageUrl()).placeholder(R.drawable.ic_default_avatar)
                    .override(holder.icon.width, holder.icon.height)
                    .circleCrop()
                    .into(holder.icon)

            // Checked rows show the hook and a highlight text color; the else branch resets both
            // for recycled holders.
            if (isChecked(position)) {
                holder.checkbox.visibility = View.VISIBLE
                holder.text.textColor = 0xFFFFA726.toInt()
            } else {
                holder.checkbox.visibility = View.GONE
                holder.text.textColor = 0xFFFFFFFF.toInt()
            }
        }

        /**
         * In single mode the selected host counts as checked, so it also shows the hook; in multi
         * mode the bit decides.
         */
        fun isChecked(position: Int): Boolean {
            return if (!hasMultiSelection()) {
                position == selectedPosition
            } else {
                selection.isBitSet(position)
            }
        }
    }
}
