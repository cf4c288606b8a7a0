/*
 * Base fragment that shows a vertical, single-choice list of payment methods. Subclasses supply
 * the RecyclerView and may replace the default methods. setupRecyclerView builds the method list
 * and the adapter once, on the first call made while the fragment has a context. Each row's holder
 * forwards clicks to the adapter. The adapter keeps the selected index, redraws the old and new
 * rows, and sets each checkbox from that index, and getSelectedItem reads the current choice from
 * it.
 */
package xy.ixbero.vvlive.android.ui.order

import android.content.Context
import android.support.v7.widget.AppCompatCheckedTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import butterknife.ButterKnife
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.vvlive.android.R

abstract class PayMethodPanel : LazyFragment() {

    protected var payMethods: MutableList<PayMethod>? = null
        private set
    /**
     * Assigned only in setupRecyclerView, so reading it before that call throws.
     */
    protected lateinit var payAdapter: PayMethodAdapter
    private val spanCount = 2

    fun setupRecyclerView() {
        // Later calls see payMethods already set and do nothing. A call made while detached
        // returns before anything is set, so it can be repeated.
        if (payMethods == null) {
            val context = this.context ?: return
            val payMethods = createPayMethods()
            this.payMethods = payMethods

            // The adapter receives a copy of the list, so adding or removing entries in payMethods
            // does not change the adapter's rows.
            payAdapter = PayMethodAdapter(context, payMethods.toMutableList())
            val recyclerView = getRecyclerView()
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = payAdapter
        }
    }

    /**
     * The ids 1, 2 and 3 tag the default methods, and an override can return a different set.
     */
    open fun createPayMethods(): MutableList<PayMethod> {
        return mutableListOf(
                PayMethod(1, R.mipmap.ic_zhifu_weixin, "微信"),
                PayMethod(2, R.mipmap.ic_zhifu_zhifubao, "支付宝"),
                PayMethod(3, R.mipmap.ic_zhifu_yue, "账户余额")
        )
    }

    abstract fun getRecyclerView(): RecyclerView

    class PayMethod(val id: Int, val iconRes: Int, var name: String)

    inner class PayMethodHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val icon: ImageView = ButterKnife.findById(itemView, R.id.icon)
        val name: TextView = ButterKnife.findById(itemView, R.id.name)
        val checkbox: AppCompatCheckedTextView = ButterKnife.findById(itemView, R.id.checkbox)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // RecyclerView reports NO_POSITION when the row is being removed or its data is
            // waiting for a layout, and such a click is ignored.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            payAdapter.setSelectedPosition(position)
        }
    }

    inner class PayMethodAdapter(context: Context, data: MutableList<PayMethod>) : BaseRecyclerAdapter<PayMethod, PayMethodHolder>(context, data) {
        /**
         * Starts at 0, so the first method is checked before any click.
         */
        private var selectedPosition = 0

        fun setSelectedPosition(position: Int) {
            if (selectedPosition != position) {
                val previous = selectedPosition
                selectedPosition = position
                notifyItemChanged(previous)
                notifyItemChanged(position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayMethodHolder {
            val view = inflater.inflate(R.layout.item_pay_method, parent, false)
            return PayMethodHolder(view)
        }

        override fun onBindViewHolder(holder: PayMethodHolder, position: Int) {
            val item = getItem(position)
            if (item != null) {
                holder.icon.setImageResource(item.iconRes)
                holder.name.text = item.name
                holder.checkbox.isChecked = isSelected(position)
            }
        }

        fun isSelected(position: Int): Boolean {
            return selectedPosition == position
        }

        fun getSelectedItem(): PayMethod? {
            return getItem(selectedPosition)
        }
    }
}
