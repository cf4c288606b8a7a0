/*
 * Coupon list screen that gets a CouponListPresenter from Dagger. It supports pull-to-refresh and
 * load-more paging, and an options menu filters coupons by status. The presenter is lateinit and
 * is set either by injection in onActivityReady or through setPresenter. It must be set before
 * onActivityCreated, the menu or the load-more listener use it. Loading and error callbacks from
 * the presenter drive the refresh layout through RoomEnterHelper.
 */
package xy.ixbero.vvlive.android.ui.activities

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import butterknife.BindView
import butterknife.ButterKnife
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import xy.ixbero.vvlive.android.R
import xy.ixbero.vvlive.android.ui.LoadMoreScrollListener
import xy.ixbero.vvlive.android.ui.RoomEnterHelper
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout

class MyTicketListFragment : AbsTicketsFragment(), TicketContract.TicketView {
    @Inject
    lateinit var presenter: CouponListPresenter

    @BindView(R.id.refresh)
    lateinit var refresh: SwipeRefreshLoadingStateLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true)
    }

    override fun getLayoutId(): Int = R.layout.layout_ticket_list

    override fun initData() {
        rootView?.let { ButterKnife.bind(this, it) }
    }

    override fun onActivityReady(savedInstanceState: Bundle?) {
        super.onActivityReady(savedInstanceState)
        AndroidSupportInjection.inject(this)
        // Filter code 1 is the same one the valid menu entry sends.
        presenter.selectCoupon(1, true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitleRes(R.string.title_ticket)
        activity?.supportInvalidateOptionsMenu()
        presenter.loadCoupons(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The check keeps the filter menu from being inflated twice, for example after
        // supportInvalidateOptionsMenu rebuilds it.
        if (menu.findItem(R.id.all) == null) inflater.inflate(R.menu.menu_ticket_filter, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu entries all, valid, used and outdate map to filter codes 0 to 3, and the title
        // changes to match. Every item still goes to super, which decides the return value.
        when(item.itemId) {
            R.id.all -> {
                presenter.selectCoupon(0, false)
                setTitleRes(R.string.title_ticket_all)
            }
            R.id.valid -> {
                presenter.selectCoupon(1, false)
                setTitleRes(R.string.title_ticket_valid)
            }
            R.id.used -> {
                presenter.selectCoupon(2, false)
                setTitleRes(R.string.title_ticket_used)
            }
            R.id.outdate -> {
                presenter.selectCoupon(3, false)
                setTitleRes(R.string.title_ticket_outdate)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setPresenter(presenter: TicketContract.TicketPresenter) {
        // The cast throws ClassCastException for any presenter that is not a CouponListPresenter.
        this.presenter = presenter as CouponListPresenter
    }

    override fun onLoadStart() {
        RoomEnterHelper.startRefresh(refresh, adapter)
    }

    override fun onError(refresh: Boolean, error: Throwable?) {
        // The parameter refresh shadows the property, so this.refresh is the layout and refresh is
        // the flag from the presenter.
        RoomEnterHelper.finishRefresh(this.refresh, refresh, adapter)
    }

    override fun onListReady(list:RecyclerView) = list.addOnScrollListener(LoadMoreListener())
    
    private inner class LoadMoreListener : LoadMoreScrollListener() {
        override fun onLoadMore(recyclerView: RecyclerView) {
            // The isLoading check keeps repeated scroll events from starting overlapping page
            // loads.
            if (!presenter.isLoading()) presenter.loadCoupons(false)
        }
    }
}
