/*
 * Shows coupons in a RecyclerView, drawing used or expired ones as disabled and grayscale and
 * highlighting one selected row. The first showTickets call that finds a context builds the
 * adapter, sets up layout and spacing on the list, and then calls onListReady. Later calls append
 * or replace items. The list view must be bound before that first call, since list is lateinit.
 * Row clicks go from TicketViewHolder.onClick to the fragment's onItemClick. selectPosition sets
 * the adapter's highlighted row, and each bind reads it back into itemView.isSelected.
 */
package xy.ixbero.vvlive.android.ui.activities

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.base.ui.util.DensityUtil
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Coupon
import xy.ixbero.vvlive.android.model2.Money
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.view.drawable.DashedLineDrawable
import xy.ixbero.vvlive.android.view.drawable.SolidColorDrawable

abstract class AbsTicketsFragment: LazyFragment(){
    @BindView(R.id.list)
    lateinit var list: RecyclerView

    /**
     * Stays null until the first showTickets call that has a context, and only showTickets assigns
     * it.
     */
    protected var adapter: TicketAdapter? = null
        private set

    /**
     * On the first call reset is ignored and dat becomes the initial items; after that, true
     * replaces the items and false appends them. If context is null on that first call, the data
     * is dropped and adapter stays null, so the next call tries to build it again.
     */
    open fun showTickets(reset: Boolean, dat: List<Coupon>) {
        val current = adapter
        if (current == null) {
            context?.let {
                val adapter = TicketAdapter(it, dat)
                list.layoutManager = LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false)
                list.adapter = adapter
                list.addItemDecoration(DividerItemDecoration(it, DividerItemDecoration.VERTICAL).apply{
                    setDrawable(SolidColorDrawable(DensityUtil.dp(12)))
                })
                this.adapter = adapter
                // Runs once, right after the adapter is attached, so subclasses can hook into the
                // ready list.
                onListReady(list)
            }
        } else if (!reset) {
            current.addItems(dat)
        } else {
            current.setItems(dat)
        }
    }

    protected open fun onListReady(list:RecyclerView) {}

    /**
     * Has no effect before the adapter exists, and the position is not kept for later.
     */
    fun selectPosition(position: Int) {
        adapter?.selectedPosition = position
    }

    open fun onItemClick(position: Int) {}

    protected inner class TicketAdapter(context: Context, data: List<Coupon>) : BaseRecyclerAdapter<Coupon, TicketViewHolder>(context, data) {
        private val glide = AppComponentHolder.appc.getGlideRequests()
        /**
         * -1 means no row is selected. The setter redraws both the old and the new row; for
         * example, moving from 2 to 5 notifies rows 2 and 5, and setting the same value again does
         * nothing.
         */
        var selectedPosition = -1
        set(value) {
            if (field != value) {
                val old = field
                field = value
                notifyItemChanged(old)
                notifyItemChanged(field)
            }
        }

        /**
         * A saturation-0 matrix turns the coupon logo gray for used or expired coupons.
         */
        private val grayFilter:ColorMatrixColorFilter

        init {
            val matrix = ColorMatrix()
            matrix.setSaturation(0f)
            grayFilter = ColorMatrixColorFilter(matrix)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketViewHolder {
            return TicketViewHolder(inflater.inflate(R.layout.item_tickets, parent, false))
        }

        override fun onBindViewHolder(holder: TicketViewHolder, position: Int) {
            // If getItem returns null, nothing is bound and the recycled holder keeps its earlier
            // content.
            getItem(position)?.let {coupon ->
                if (coupon.logo.isNullOrEmpty()) {
                    holder.icon.visibility = View.GONE
                } else {
                    holder.icon.visibility = View.VISIBLE
                    glide.load(coupon.logo).placeholder(R.drawable.ic_default_pic)
                            .error(R.drawable.ic_default_pic).into(holder.icon)
                }
                holder.name.text = coupon.name
                holder.desc.text = coupon.description
                holder.validityDate.text = "有效期: ${coupon.formattedSince} 至 ${coupon.formattedUntil}"
                // A percent coupon shows its rate formatted as a decimal with the unit 折. A fixed
                // coupon shows its amount through formatFen with the unit 元.
                if (coupon.isPercentDiscount) {
                    holder.worth.text = Money.formatDecimal(coupon.discountRate)
                    holder.unit.text = "折"
                } else {
                    holder.worth.text = Money.formatFen(coupon.fixedDiscountAmount)
                    holder.unit.text = "元"
                }
                holder.useLimit.text = "满${Money.formatYuan(coupon.minimalAmount)}可用"
                // Used is checked before overdue, so a coupon that is both shows the used mark.
                // Every branch sets the mark, both enabled flags and the filter, because holders
                // are recycled and a row could otherwise keep another coupon's gray state.
                if (coupon.isUsed) {
                    holder.mark.visibility = View.VISIBLE
                    glide.load(R.mipmap.ic_ticket_used).into(holder.mark)
                    holder.itemView?.isEnabled = false
                    holder.worth.isEnabled = false
                    holder.icon.colorFilter = grayFilter
                } else if (coupon.isOverdue()) {
                    holder.mark.visibility = View.VISIBLE
                    glide.load(R.mipmap.ic_ticket_outdate).into(holder.mark)
                    holder.itemView?.isEnabled = false
                    holder.worth.isEnabled = false
                    holder.icon.colorFilter = grayFilter
                } else {
                    holder.mark.visibility = View.GONE
                    holder.itemView?.isEnabled = true
                    holder.worth.isEnabled = true
                    holder.icon.colorFilter = null
                }
                // Because this is recomputed on each bind, the notifyItemChanged calls in the
                // selectedPosition setter are what move the highlight.
                holder.itemView.isSelected = isSelectedPosition(position)
            }
        }

        fun isSelectedPosition(position: Int) = selectedPosition == position
    }

    protected inner class TicketViewHolder constructor(itemView:View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val icon:ImageView = ButterKnife.findById(itemView, R.id.icon)
        val name:TextView = ButterKnife.findById(itemView, R.id.name)
        val desc:TextView = ButterKnife.findById(itemView, R.id.desc)
        val validityDate:TextView = ButterKnife.findById(itemView, R.id.validity_date)
        private val divider:View = ButterKnife.findById(itemView, R.id.divider)
        val worth:TextView = ButterKnife.findById(itemView, R.id.worth)
        val unit:TextView = ButterKnife.findById(itemView, R.id.unit)
        val useLimit:TextView = ButterKnife.findById(itemView, R.id.use_limit)
        val mark:ImageView = ButterKnife.findById(itemView, R.id.mark)

        init {
            divider.setBackgroundDrawable(DashedLineDrawable().apply{setOrientation(1)})
            itemView.setOnClickListener(this)
        }

        /**
         * Clicks that arrive while adapterPosition is NO_POSITION, such as during a pending
         * removal, are ignored.
         */
        override fun onClick(v: View?) {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClick(position)
        }
    }
}
