/*
 * Loads one filtered order list page by page into a RecyclerView, starting when LazyFragment calls
 * onLazyLoad and continuing as the user scrolls near the end. loadOrders calls the guest or the
 * service endpoint depending on role and updates the Pager from each result. It then maps the page
 * to a list copy and delivers it on the main thread to bindOrders, which builds the adapter on the
 * first page and appends on later ones. The loading disposable doubles as the in-flight flag and
 * is cleared in doFinally. Tapping a row puts that order into ObjectCache under "order" before
 * opening OrderDetailActivity.
 */
package xy.ixbero.vvlive.android.ui.order

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.base.ui.util.DensityUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import org.jetbrains.anko.imageResource
import xy.ixbero.android.base.adapter.BaseRecyclerAdapter
import xy.ixbero.android.base.app.LazyFragment
import xy.ixbero.android.glide.ImageLoader
import xy.ixbero.android.lifecycle.host.ErrorHandler
import xy.ixbero.android.rx.subscribeBy
import xy.ixbero.android.util.ObjectCache
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.auth.ApiService
import xy.ixbero.vvlive.android.auth.PageResult
import xy.ixbero.vvlive.android.auth.Pager
import xy.ixbero.vvlive.android.message.Role
import xy.ixbero.vvlive.android.model2.OrderStatus
import xy.ixbero.vvlive.android.model2.ServiceOrder
import xy.ixbero.vvlive.android.model2.Money.formatYuan
import xy.ixbero.vvlive.android.service.AppComponentHolder
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class OrderListFragment : LazyFragment(), ErrorHandler {

    @BindView(R.id.list)
    lateinit var list: RecyclerView

    @BindView(R.id.refresh)
    lateinit var refresher: SwipeRefreshLoadingStateLayout

    private val orderApi = AppComponentHolder.appc.getApi()

    private var loading: Disposable? = null
    private var adapter: OrderAdapter? = null

    /**
     * The filter value set by the hosting pager (0, 1 or 2). It goes into TypedPagedRequest next
     * to the pager's next page and does not change as pages load.
     */
    private var page = 0

    fun setPage(page: Int) {
        this.page = page
    }

    /**
     * Set by the activity before the fragment is shown. It picks the endpoint, the status text and
     * whose avatar each row shows.
     */
    var role = Role.Guest

    override fun getLayoutId(): Int {
        return R.layout.layout_orider_list
    }

    override fun initData() {
        // If rootView is null, nothing is bound, and list and refresher stay uninitialised.
        rootView?.apply {
            ButterKnife.bind(this@OrderListFragment, this)
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        loadOrders()
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresher, adapter)
    }

    override fun onError(hasError: Boolean, error: Throwable?) {
        RoomEnterHelper.finishRefresh(refresher, hasError, adapter)
    }

    private val paging = Pager()

    protected fun loadOrders() {
        // Starts a request only when none is live and more data may exist. A null loading gives
        // null != false, which is true, as does a disposed one. pageCount 0 means no page has
        // arrived yet, so the first request always passes.
        if (loading?.isDisposed != false && (paging.pageCount == 0 || paging.hasNext())) {
            loading = (if (role == Role.Guest) {
                orderApi.getOrderList(ApiService.TypedPagedRequest(paging.nextPage, page).toParams())
            } else {
                orderApi.getOrderServiceList(ApiService.TypedPagedRequest(paging.nextPage, page).toParams())
            }).doOnNext { result ->
                val pageOrders = result.data
                // pageCount comes from every result, but the pager advances only when the page had
                // orders. An empty page therefore leaves nextPage where it was.
                paging.pageCount = result.pageCount
                if (pageOrders?.isNotEmpty() == true) {
                    paging.syncNextPage()
                }
            }.map(PageListMapper).compose(createConsumer()).map(ListCopier)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { loading = null }
                    .subscribeBy(
                            ::onLoadStart,
                            { onError(true, it) },
                            onNext = {
                                bindOrders(it)
                                onError(false, null)
                            })
        }
    }

    /**
     * A null disposable counts as no pending request, the same as a disposed one.
     */
    private fun hasPendingRequest(): Boolean = loading?.isDisposed == false

    private fun bindOrders(orders: List<ServiceOrder>) {
        // The first delivered page creates the adapter and attaches the layout manager, spacing
        // and scroll listener exactly once. If the fragment has no context at that moment, the
        // page is not shown.
        if (adapter == null) {
            context?.let {
                OrderAdapter(it, orders).let {
                    list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    list.adapter = it
                    list.addItemDecoration(SpaceItemDecoration())
                    list.addOnScrollListener(OrderScrollListener())
                    adapter = it
                }
            }
        } else {
            adapter!!.addItems(orders)
        }
    }

    private inner class OrderScrollListener : xy.ixbero.vvlive.android.ui.LoadMoreScrollListener() {
        override fun onLoadMore(recyclerView: RecyclerView) {
            // Checked again inside loadOrders, so repeated scroll events cannot stack requests.
            if (!hasPendingRequest()) {
                loadOrders()
            }
        }
    }

    private inner class OrderAdapter(context: Context,
                                     items: List<ServiceOrder>)
        : BaseRecyclerAdapter<ServiceOrder, OrderViewHolder>(context, items) {

        private val imageLoader: ImageLoader = AppComponentHolder.appc.getGlideRequests()

        override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
            getItem(position)?.apply {
                holder.statusView.text = OrderStatus.getStatusText(orderStatus, role)
                // Status 0 is drawn in colorPrimary; every other status uses textPrimary.
                if (orderStatus != 0) {
                    holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.textPrimary))
                } else {
                    holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                }
                holder.talentNameView.text = type?.name
                holder.serverTimeView.text = serviceTime
                holder.countView.text = "x$quantity"

                holder.consumeHintView.setText(R.string.order_price)
                holder.totalConsumeView.text = formatYuan(effectivePrice)
                // 处理是否为加单
                if (hasParentId()) {
                    holder.addOrderView.visibility = View.VISIBLE
                } else {
                    holder.addOrderView.visibility = View.GONE
                }

                // A guest sees the server's avatar, and any other role sees the customer's. When
                // that party is null, the avatar view is left as it is.
                val visitor = if (role == Role.Guest) {
                    server
                } else {
                    customer
                }
                visitor?.apply {
                    // A null or empty URL sets the default avatar directly. Otherwise Glide loads
                    // a 56dp circle and uses the default as placeholder and on error.
                    if (getHeadImageUrl().isNullOrEmpty()) {
                        holder.avatarView.imageResource = R.drawable.ic_default_avatar
                    } else {
                        imageLoader.load(getHeadImageUrl())
                                .placeholder(R.drawable.ic_default_avatar)
                                .error(R.drawable.ic_default_avatar)
                                .override(DensityUtil.dp(56), DensityUtil.dp(56))
                                .circleCrop()
                                .into(holder.avatarView)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
            return OrderViewHolder(inflater.inflate(R.layout.item_order_list, parent, false))
        }
    }

    private class SpaceItemDecoration : RecyclerView.ItemDecoration() {
        private val spacing = DensityUtil.dp(16)
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            // Only the top offset is set, so every item, including the first, gets 16dp of space
            // above it.
            outRect.top = spacing
        }
    }

    private inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        override fun onClick(v: View?) {
            val pos = adapterPosition
            // NO_POSITION appears while the item is being removed or a layout is pending, so such
            // taps are ignored.
            if (pos != RecyclerView.NO_POSITION) {
                adapter?.getItem(pos)?.apply {
                    // The order reaches the detail screen through ObjectCache, because the Intent
                    // carries no extras.
                    ObjectCache.getInstance().put("order", this)
                    startActivity(Intent(activity, OrderDetailActivity::class.java))
                }
            }
        }

        val statusView: TextView = ButterKnife.findById(itemView, R.id.status)
        val avatarView: ImageView = ButterKnife.findById(itemView, R.id.avatar)
        val talentNameView: TextView = ButterKnife.findById(itemView, R.id.talent_name)
        val addOrderView: TextView = ButterKnife.findById(itemView, R.id.is_add_order)
        val serverTimeView: TextView = ButterKnife.findById(itemView, R.id.server_time)
        val countView: TextView = ButterKnife.findById(itemView, R.id.count)
        val consumeHintView: TextView = ButterKnife.findById(itemView, R.id.consume_hint)
        val totalConsumeView: TextView = ButterKnife.findById(itemView, R.id.total_consume)

        init {
            itemView.setOnClickListener(this)
        }
    }

    private object PageListMapper : Function<PageResult<ServiceOrder>, List<ServiceOrder>> {
        override fun apply(page: PageResult<ServiceOrder>): List<ServiceOrder> {
            // The chain never emits null: a page without data becomes its empty list.
            return page.data ?: page.emptyList
        }
    }

    private object ListCopier : Function<List<ServiceOrder>, List<ServiceOrder>> {
        override fun apply(list: List<ServiceOrder>): List<ServiceOrder> = list.toMutableList()
    }
}
