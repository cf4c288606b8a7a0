/*
 * Shows the user's talent categories in a four-column grid: one section for talents the user
 * already holds, one for talents they can apply for, and a tip row when no phone number is bound.
 * loadTalents fetches a TalentList, and bindTalentList flattens it into ListItem rows for
 * TalentAdapter. The same pass records where each section's last grid row ends, so
 * TalentDecoration can paint over its empty cells. Tapping a talent goes through requestTalent.
 * Without a bound phone it stores the talent in pendingTalent and sends the user to phone login,
 * and onResume retries the request once the phone is present.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import io.reactivex.android.schedulers.AndroidSchedulers

import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.android.util.RxBus
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiError
import xy.ixbero.vvlive.android.auth.ApiException
import xy.ixbero.vvlive.android.model.TalentChangeEvent
import xy.ixbero.vvlive.android.model.SelfUserState
import xy.ixbero.vvlive.android.model2.Category
import xy.ixbero.vvlive.android.model2.TalentList
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.user.UserManager

class MyTalentListFragment : LazyFragment(), ErrorHandler {

    @BindView(R.id.list) lateinit var list: RecyclerView

    /**
     * Lazy, so activity!! is only read on the first requestTalent that needs a phone login, when
     * the fragment is attached.
     */
    private val redirector: UserAuthGate by lazy {
        UserAuthGate(activity!!)
    }
    /**
     * A single instance whose spans bindTalentList rewrites on every bind and onDraw reads on
     * every frame.
     */
    private val decoration = TalentDecoration()
    /**
     * Stays null until the first bind that has a context; later binds only swap its items.
     */
    private var adapter: TalentAdapter? = null
    /**
     * The talent tapped before a phone was bound, kept so onResume can retry it after the login
     * screen returns.
     */
    private var pendingTalent: Category? = null

    override fun getLayoutId() = R.layout.layout_my_talent

    /**
     * View binding happens here because rootView only exists once the lazy fragment has inflated
     * its layout.
     */
    override fun initData() {
        rootView?.let {
            ButterKnife.bind(this, it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle("服务资质")
        loadTalents()
        // Any talent change elsewhere reloads the whole list rather than patching rows.
        RxBus.instance
                .observeOfType(TalentChangeEvent::class.java)
                .compose(createConsumer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    loadTalents()
                }
        RxBus.instance
                .observeOfType(SelfUserState::class.java)
                .compose(createConsumer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy {
                    // Once a phone number is bound, drop the trailing tip row
                    if (!isPhoneMissing()) {
                        // The tip row can only be the last item, because bindTalentList appends it
                        // after both sections.
                        adapter?.let {
                            if (!it.isEmpty) {
                                val item = it.getItem(it.itemCount - 1)
                                if (item?.kind == 1) {
                                    it.removeItem(it.itemCount - 1)
                                }
                            }
                        }
                    }
                }
    }

    override fun onResume() {
        super.onResume()
        val talent = pendingTalent
        // Returning with a phone bound resumes the application; returning without one drops the
        // request instead of prompting again.
        if (talent != null) {
            if (!isPhoneMissing()) {
                requestTalent(talent)
            } else {
                pendingTalent = null
            }
        }
    }

    override fun onLoadStart() {
    }

    override fun onError(isError: Boolean, e: Throwable?) {
    }

    /**
     * Both results are handed to onError: false after a successful bind, true with the error on
     * failure.
     */
    private fun loadTalents() {
        AppComponentHolder.appc
                .getApi()
                .getTalentList()
                .compose(createConsumer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = {
                            bindTalentList(it)
                            onError(false, null)
                        },
                        onError = {
                            var thr = it
                            if (thr !is ApiException && thr is Exception) {
                                val error = ApiError.fromException(thr)
                                if (error != null) {
                                    thr = ApiException(error, thr)
                                }
                            }
                            onError(true, thr)
                        },
                        onStart = {
                            onLoadStart()
                        }
                )
    }

    private fun bindTalentList(talentList: TalentList) {
        // Room for both section titles besides the talents; the optional tip row may grow the list
        // by one.
        val items = ArrayList<ListItem>(talentList.userTalentCount
                + talentList.talentCount
                + 2)

        // Spans are cleared first so a section that is now empty leaves no stale divider from the
        // previous bind.
        decoration.titleSpan.reset()
        talentList.userTalent?.let {
            if (it.isNotEmpty()) {
                items.add(ListItem("我的资质"))
                items.addAll(it.map { ListItem(it) })
                val span = decoration.titleSpan
                // Index of the section's last talent, where the decoration starts painting.
                span.position = items.size - 1
                // Empty cells left in the section's last row. With 5 talents, 5 % 4 = 1 gives 3,
                // and with 8 talents 4 - 0 = 4 becomes 0, meaning the row is full.
                span.count = 4 - it.size % 4
                if (span.count == 4) {
                    span.count = 0
                }
            }
        }

        decoration.lastSpan.reset()
        talentList.talent?.let {
            if (it.isNotEmpty()) {
                items.add(ListItem("可申请的资质"))
                items.addAll(it.map { ListItem(it) })
                val span = decoration.lastSpan
                span.position = items.size - 1
                span.count = 4 - it.size % 4
                if (span.count == 4) {
                    span.count = 0
                }
            }
        }

        // A kind 1 item is shown with the tip layout and removed again by the SelfUserState
        // subscriber.
        if (isPhoneMissing()) {
            items.add(ListItem("申请服务资质必须先绑定手机号码").also {
                it.kind = 1
            })
        }

        val adapter = adapter
        // The grid, span lookup and decoration are attached only once, together with the first
        // adapter, so the decoration is never added twice.
        if (adapter == null) {
            context?.let {
                val newAdapter = TalentAdapter(it, items)
                val lm = GridLayoutManager(it, 4)
                lm.spanSizeLookup = TalentSpanSizeLookup(newAdapter)
                list.layoutManager = lm
                list.adapter = newAdapter
                list.addItemDecoration(decoration)
                this.adapter = newAdapter
            }
        } else adapter.setItems(items)
    }

    private fun requestTalent(talent: Category) {
        // Both branches update pendingTalent, so only a request that is still waiting for a phone
        // stays pending.
        if (isPhoneMissing()) {
            pendingTalent = talent
            redirector.openPhoneLogin()
        } else {
            pendingTalent = null
            // TalentApplyActivity is handed the talent through ObjectCache under "talentType"
            // rather than through the Intent.
            ObjectCache.getInstance().put("talentType", talent)
            startActivity(Intent(activity, TalentApplyActivity::class.java))
        }
    }

    private fun isPhoneMissing(): Boolean {
        val user = UserManager.instance.user
        // Treats no logged-in user, a null phone and an empty phone all as missing.
        return (user?.phone?.isEmpty() ?: true)
    }

    private inner class TalentAdapter(ctx: Context, items: List<ListItem>)
        : BaseRecyclerAdapter<ListItem, TitleViewHolder>(ctx, items) {

        private val imageLoader = AppComponentHolder.appc.getGlideRequests()

        /**
         * 2 is a talent cell, 1 a section title and 3 the tip row. A null item falls back to a
         * title.
         */
        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)
            return when {
                item == null -> 1
                item.talent != null -> 2
                item.kind == 0 -> 1
                else -> 3
            }
        }

        override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
            bindHolder(holder, position)
        }

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): TitleViewHolder {
            return createHolder(group, viewType)
        }

        /**
         * Every holder is a TitleViewHolder, so all three layouts must contain R.id.name.
         */
        private fun createHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
            return if (viewType == 2) {
                val view = inflater.inflate(R.layout.item_talent_type, parent, false)
                TalentViewHolder(view)
            } else if (viewType == 1) {
                val view = inflater.inflate(R.layout.item_talent_type_title, parent, false)
                TitleViewHolder(view)
            } else  {
                val view = inflater.inflate(R.layout.item_talent_type_tip, parent, false)
                TitleViewHolder(view)
            }
        }

        /**
         * Title and tip rows use only the item's title. Talent rows load the logo with a
         * placeholder and show the name and status.
         */
        private fun bindHolder(holder: TitleViewHolder, position: Int) {
            val item = getItem(position)
            if (item != null) {
                if (holder is TalentViewHolder) {
                    val talent = item.talent
                    if (talent != null) {
                        imageLoader
                                .load(talent.logo)
                                .placeholder(R.drawable.ic_default_pic)
                                .error(R.drawable.ic_default_pic)
                                .into(holder.iconView)
                        holder.titleView.text = talent.name
                        // Status 2 shows an enabled label and status 3 a disabled one; every other
                        // value hides the label.
                        when (talent.status) {
                            2 -> {
                                holder.statusView.text = "审核中"
                                holder.statusView.visibility = View.VISIBLE
                                holder.statusView.isEnabled = true
                            }
                            3 -> {
                                holder.statusView.text = "未通过"
                                holder.statusView.visibility = View.VISIBLE
                                holder.statusView.isEnabled = false
                            }
                            else -> {
                                // The label is hidden explicitly because recycled holders may
                                // still show a previous row's status.
                                holder.statusView.visibility = View.GONE
                            }
                        }
                    }
                } else {
                    holder.titleView.text = item.title
                }
            }
        }
    }

    private inner class TalentViewHolder(itemView: View) : TitleViewHolder(itemView), View.OnClickListener {

        val iconView: ImageView = ButterKnife.findById(itemView, R.id.icon)
        val statusView: TextView = ButterKnife.findById(itemView, R.id.status)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            // A tap during a layout change can arrive before the holder has a position, and such
            // taps are ignored.
            if (position != RecyclerView.NO_POSITION) {
                val item = adapter?.getItem(position)
                val talent = item?.talent
                if (talent != null) {
                    requestTalent(talent)
                }
            }
        }
    }

    private open inner class TitleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val titleView: TextView = ButterKnife.findById(itemView, R.id.name)
    }

    /**
     * Fills the blank cells to the right of the last talent in each section. Without this, a
     * section ending in 1 to 3 cells would leave a gap that is not painted.
     */
    private class TalentDecoration : RecyclerView.ItemDecoration() {

        var titleSpan = DecorationSpan(-1, -1)
        var lastSpan = DecorationSpan(-1, -1)
        private val hitRect = Rect()
        private val dividerPaint = Paint()

        init {
            dividerPaint.color = 0xFFFFFFFF.toInt()
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
            super.onDraw(c, parent, state)
            val childCount = parent.childCount
            (0 until childCount).forEach {
                val child = parent.getChildAt(it)
                child.getHitRect(hitRect)
                val pos = parent.getChildAdapterPosition(child)
                // Only the recorded last-talent child is painted, and only when its row has empty
                // cells.
                if ((titleSpan.position == pos && titleSpan.count > 0) ||
                        (lastSpan.position == pos && lastSpan.count > 0)) {
                    // The rectangle starts at the child's right edge and runs to the parent's
                    // right, covering the empty cells in that row.
                    hitRect.left = hitRect.right
                    hitRect.right = parent.right
                    c.drawRect(hitRect, dividerPaint)
                }
            }
        }

        /**
         * A position of -1 after reset never matches an adapter position, so nothing is drawn for
         * that section.
         */
        class DecorationSpan(var position: Int, var count: Int) {

            fun reset() {
                position = -1
                count = -1
            }
        }
    }

    private class TalentSpanSizeLookup(private val adapter: TalentAdapter) : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            // Talents take one of the four columns, while titles and the tip span the full row.
            return if (adapter.getItemViewType(position) == 2) 1 else 4
        }
    }

    /**
     * A title row carries only a title. A talent row has an empty title and a non-null talent, and
     * kind 1 marks the tip row.
     */
    private class ListItem(var title: String) {

        var talent: Category? = null
        var kind = 0

        constructor(talent: Category) : this("") {
            this.talent = talent
        }
    }
}
