/*
 * Declares the two roles of a user list screen: a presenter that loads users and a view that shows
 * them.
 */
package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.User

interface UserListContract {
    interface UserListView : BaseListListener<UserListPresenter> {
        fun showUsers(users: List<User>)
    }

    interface UserListPresenter : Startable {
        fun load()
    }
}
