/*
 * Defines the talent list screen's presenter and view. The view renders service items as a fresh
 * list or as an appended page, and the presenter keeps a category filter and loads pages.
 */
package xy.ixbero.vvlive.android.ui.talent

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.Category
import xy.ixbero.vvlive.android.model2.ServiceItem

interface TalentListContract2 {
  interface TalentListPresenter : Startable {
    fun setFilter(category: Category?)

    fun loadTalents(refresh: Boolean)

    val isLoading: Boolean
  }

  interface TalentListView : BaseListListener<TalentListPresenter> {
    fun showTalents(talents: List<ServiceItem>, refresh: Boolean)
  }
}
