/*
 * Pairs a record list view with its presenter: the presenter takes a type, loads a fresh or
 * further page and reports whether loading is running.
 */
package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.Transaction

interface ListContract {
	interface View : BaseListListener<ListContract.Presenter> {
		fun showRecords(orders: List<Transaction>, refresh: Boolean)
	}

	interface Presenter : Startable {
		fun setType(type: Int)

		fun loadRecords(refresh: Boolean)

		fun isLoading(): Boolean
	}
}
