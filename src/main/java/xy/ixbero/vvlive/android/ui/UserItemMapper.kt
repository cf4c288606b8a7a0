/*
 * Wraps each user of a page in a UserItem, returning an empty list when the page has no data.
 */
package xy.ixbero.vvlive.android.ui

import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.auth.CursorPage
import xy.ixbero.vvlive.android.model2.User
import xy.ixbero.vvlive.android.ui.SearchContract.UserItem

object UserItemMapper : Function<CursorPage<User>, List<UserItem>> {
  override fun apply(t: CursorPage<User>): List<UserItem> {
    return t.data?.map { UserItem(it) }?.toMutableList() ?: ArrayList(0)
  }

}
