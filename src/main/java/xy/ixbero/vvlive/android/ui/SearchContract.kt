/*
 * Declares the search presenter and view contracts plus the item labelling each user.
 */
package xy.ixbero.vvlive.android.ui

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.User

interface SearchContract {
  interface SearchPresenter : Startable {
    /**
     * 搜索
     */
    fun search(key: String)

    /**
     * 正在搜索
     */
    fun isSearching(): Boolean

    val keyword: String
  }

  interface SearchView : BaseListListener<SearchPresenter> {
    fun showUsers(users: List<UserItem>, reset: Boolean)
  }

  class UserItem(val user: User) {
    /**
     * Services are joined with ", "; only null services fall back to tagline, so an empty list
     * yields an empty name.
     */
    val name = user.services?.joinToString(transform = IdentityStringMapper)
        ?: user.tagline
  }
}
