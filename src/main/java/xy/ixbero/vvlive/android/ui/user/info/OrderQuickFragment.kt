/*
 * Shows a bottom sheet that lists service items, each with its type name and price. A tap on a row
 * records the order source and stores the item in the shared ObjectCache under "talent". It then
 * starts OrderConfirmActivity. The list reaches the fragment through setTalents, which must run
 * before onActivityCreated. createView binds the views, and onActivityCreated then builds the
 * adapter once and reuses it later.
 */
package xy.ixbero.vvlive.android.ui.user.info

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.ButterKnife
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.BottomSheetFragment
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.ServiceItem
import xy.ixbero.vvlive.android.stat.StatTracker
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.ui.order.OrderConfirmActivity
import xy.ixbero.vvlive.android.view.drawable.SolidColorDrawable

class OrderQuickFragment : BottomSheetFragment() {

    /**
     * The items to show. When this is null, onActivityCreated skips all list setup and the list
     * stays empty.
     */
    private var talents: List<ServiceItem>? = null

    /**
     * Set on the first onActivityCreated that has items and a context. OrderItemHolder.onClick
     * also reads it to find the tapped item.
     */
    private var adapter: OrderItemAdapter? = null

    lateinit var titleView: TextView

    lateinit var listView: RecyclerView

    /**
     * Only stores the list. It appears on screen only if this is called before onActivityCreated.
     */
    fun setTalents(talents: List<ServiceItem>?) {
        this.talents = talents
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // titleView and listView are lateinit, so onActivityCreated would throw if this lookup had
        // not run first.
        return inflater.inflate(R.layout.layout_bottom_list, container, false)?.also { view ->
            titleView = ButterKnife.findById(view, R.id.title)
            listView = ButterKnife.findById(view, R.id.list)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        titleView.text = "快捷下单"
        titleView.visibility = View.GONE
        // If an adapter already exists, its items are replaced. When adapter is null and a context
        // is attached, the adapter, a vertical layout manager and a divider are set up once.
        talents?.also { talents ->
            adapter?.setItems(talents) ?: context?.let { context ->
                val adapter = OrderItemAdapter(context, talents)
                listView.layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
                listView.adapter = adapter
                listView.addItemDecoration(DividerItemDecoration(context, LinearLayout.VERTICAL).also {
                    // The divider drawable is as wide as the device and 1 pixel tall, filled with
                    // a fixed ARGB color.
                    it.setDrawable(SolidColorDrawable(UiConfig.deviceWidth, 1).also { drawable ->
                        drawable.setColor(0xfff8f8f6.toInt())
                    })
                })
                // Stored last, so a later onActivityCreated takes the setItems branch and does not
                // add a second divider.
                this.adapter = adapter
            }
        }
    }

    /**
     * An inner class, like OrderItemHolder, so it can reach the fragment's members.
     */
    private inner class OrderItemAdapter(context: Context, data: List<ServiceItem>) : BaseRecyclerAdapter<ServiceItem, RecyclerView.ViewHolder>(context, data) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createOrderHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because createOrderHolder is the only place holders are made, and it
            // only creates OrderItemHolder.
            bindOrderHolder(holder as OrderItemHolder, position)
        }

        fun createOrderHolder(parent: ViewGroup, viewType: Int): OrderItemHolder {
            return OrderItemHolder(inflater.inflate(R.layout.item_user_gen_order, parent, false))
        }

        fun bindOrderHolder(holder: OrderItemHolder, position: Int) {
            // If getItem returns nothing, the row keeps the text of its previous binding.
            getItem(position)?.also { item ->
                holder.nameView.text = item.typeName
                holder.priceView.text = item.priceWithUnit
            }
        }
    }

    private inner class OrderItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val nameView: TextView

        val priceView: TextView

        init {
            nameView = ButterKnife.findById(itemView, R.id.name)
            priceView = ButterKnife.findById(itemView, R.id.price)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION when the row has no current adapter position, for
            // example while it is being removed. The tap is then ignored.
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            adapter?.getItem(position)?.also { item ->
                StatTracker.trackOrderSource("person")
                // The item is put in the cache before the activity starts, rather than passed as
                // an Intent extra.
                ObjectCache.getInstance().put("talent", item)
                startActivity(Intent(activity, OrderConfirmActivity::class.java))
            }
        }
    }
}
