/*
 * Declares the contract between a startable presenter that can load further pages and a view that
 * refreshes on swipe, tracks loading and receives contributor pages.
 */
package xy.ixbero.vvlive.android.ui.chating

import android.support.v4.widget.SwipeRefreshLayout
import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.host.ContextHolder
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.UserWithContribution

class RoomContributionContract {

    interface RoomContributionPresenter : Startable {
        fun onLoadMore()
    }


    interface RoomContributionView: SwipeRefreshLayout.OnRefreshListener, BaseListListener<RoomContributionPresenter>, ContextHolder {
        fun isLoading(): Boolean
        /**
         * hasMore tells the view whether a later onLoadMore can return another page.
         */
        fun onDataLoaded(list: List<UserWithContribution>, hasMore: Boolean)
    }
}
