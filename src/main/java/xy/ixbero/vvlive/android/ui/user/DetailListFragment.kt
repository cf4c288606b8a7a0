/*
 * Shows a paged list of transaction records for one of several types, driven by a presenter
 * through the list contract. The type is set before the fragment is ready. onActivityReady passes
 * it to the presenter and asks for a first page, and the presenter answers through showRecords and
 * the load callbacks. The adapter is built on the first batch and then reused: later batches
 * either replace its items or extend them. Scrolling near the end asks for the next page unless a
 * load is already running, and the type also picks the title and whether amounts show as text or
 * numbers.
 */
package xy.ixbero.vvlive.android.ui.user

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import butterknife.ButterKnife
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.customView
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.textColor
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.model2.Transaction
import xy.ixbero.vvlive.android.ui.LoadMoreScrollListener
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.ui.UiConfig
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class DetailListFragment : LazyFragment(), ListContract.View {
	private lateinit var presenter: ListContract.Presenter
	/**
	 * Stays null until the first batch arrives in showRecords, which builds it together with the
	 * layout manager and the scroll listener.
	 */
	private var adapter: RecordAdapter? = null
	// 0 shows the amount text, 1 the numeric amount
	private var mode: Int = 0
	/**
	 * Defaults to 1 when setType is never called; it must be set before onActivityReady, which
	 * hands it to the presenter.
	 */
	private var type: Int = 1
	lateinit var refresher: SwipeRefreshLoadingStateLayout
	lateinit var list: RecyclerView
	override fun setPresenter(presenter: ListContract.Presenter) {
		this.presenter = presenter
	}

	/**
	 * Types 0 and 1 select text amounts and types 2 and 3 numeric ones; any other value keeps the
	 * previous mode, so with the defaults a type of 7 still shows text amounts.
	 */
	fun setType(type: Int) {
		this.type = type
		when (type) {
			0, 1 -> mode = 0
			2, 3 -> mode = 1
		}
	}

	protected override fun getLayoutId(): Int {
		return 0
	}


	override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
		return AnkoContext.create(context!!, container, false).apply {
			// Pull-to-refresh is disabled; the layout's loading state is driven through
			// RoomEnterHelper from the load callbacks instead.
			refresher = customView<SwipeRefreshLoadingStateLayout> {
				isEnabled = false
				list = recyclerView {
					id = R.id.list
					padding = UiConfig.cacheSize
					// Turning off clipping lets rows scroll through the padding instead of being
					// cut off at its edge.
					clipToPadding = false
				}
			}
		}.view
	}

	override fun onActivityReady(savedInstanceState: Bundle?) {
		super.onActivityReady(savedInstanceState)
		// The presenter must know the type before the first load, so this order matters; true
		// requests a fresh first page.
		presenter.setType(type)
		presenter.loadRecords(true)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// Types 0 to 3 each get their own title, and any other value falls back to a generic one.
		val title = when (type) {
			0 -> "余额明细"
			1 -> "收入明细"
			2 -> "钻石余额明细"
			3 -> "魅力值明细"
			else -> "明细"
		}
		setTitle(title)
	}

	protected override fun initData() {}

	override fun onLoadStart() {
		RoomEnterHelper.startRefresh(refresher, adapter)
	}

	override fun onError(refresh: Boolean, e: Throwable?) {
		RoomEnterHelper.finishRefresh(refresher, refresh, adapter)
	}

	override fun showRecords(records: List<Transaction>, refresh: Boolean) {
		// The first batch builds the adapter whatever the refresh flag says. If the context is
		// gone, the batch is dropped and the adapter stays null, so the next batch tries again.
		if (adapter == null) {
			context?.let {
				val a = RecordAdapter(it, records)
				list.layoutManager = LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false)
				list.adapter = a
				list.addOnScrollListener(LoadMoreListener())
				adapter = a
			}
		} else {
			// A further page is appended, while a refresh replaces the whole list.
			if (!refresh) {
				adapter!!.addItems(records)
			} else {
				adapter!!.setItems(records)
			}
		}
	}

	private inner class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val descView: TextView = ButterKnife.findById(itemView, R.id.desc)
		val timeView: TextView = ButterKnife.findById(itemView, R.id.time)
		val costView: TextView = ButterKnife.findById(itemView, R.id.cost)
	}

	private inner class RecordAdapter(context: Context, records: List<Transaction>?) : BaseRecyclerAdapter<Transaction, RecyclerView.ViewHolder>(context, records) {
		private val colorPrimary: Int = ContextCompat.getColor(context, R.color.colorPrimary)
		private val textPrimary: Int = ContextCompat.getColor(context, R.color.textPrimary)

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			return createRecordHolder(parent, viewType)
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			bindRecord(holder as RecordViewHolder, position)
		}

		fun createRecordHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
			val view = inflater.inflate(R.layout.item_particular, parent, false)
			return RecordViewHolder(view)
		}
		/**
		 * In mode 0 the record's own amount text is shown; otherwise the raw amount is converted,
		 * so an amount of 50 becomes 50.
		 */
		private fun getAmountText(record: Transaction): String {
			return if (mode == 0) record.amountText else record.amount.toString()
		}
		fun bindRecord(holder: RecordViewHolder, position: Int) {
			val record = getItem(position)
			if (record != null) {
				holder.descView.text = record.description
				holder.timeView.text = record.createTime
				// Income gets a plus sign and the primary color, expenses a minus sign and the
				// normal text color; an income of 50 in mode 1 shows as +50.
				if (!record.isExpense) {
					holder.costView.text = "+" + getAmountText(record)
					holder.costView.textColor = colorPrimary
				} else {
					holder.costView.text = "-" + getAmountText(record)
					holder.costView.textColor = textPrimary
				}
			}
		}
	}

	private inner class LoadMoreListener : LoadMoreScrollListener() {
		override fun onLoadMore(recyclerView: RecyclerView) {
			// Scroll callbacks can fire repeatedly near the end, so the loading check keeps a
			// second page request from starting while one is under way.
			if (!presenter.isLoading()) {
				presenter.loadRecords(false)
			}
		}
	}
}
