/*
 * Extracts the talents from a page as a mutable copy, or a new empty list when data is null.
 */
package xy.ixbero.vvlive.android.ui

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.auth.CursorPage
import xy.ixbero.vvlive.android.model2.ServiceItem

object TalentListMapper : Function<CursorPage<ServiceItem>, List<ServiceItem>> {
  override fun apply(from: CursorPage<ServiceItem>): List<ServiceItem> {
    from.data?.let {
      return it.toMutableList()
    }
    return arrayListOf<ServiceItem>()
  }
}
