/*
 * Declares the contract between a user screen and its actions: the view supplies the current user
 * and can refresh, while actions bind a relation builder.
 */
package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener
import xy.ixbero.vvlive.android.model2.User

interface UserContract3 {
    interface UserActions : Startable {
        fun bindUser(user: RelationUserBuilder)
    }

    interface UserView : BaseListListener<UserActions> {
        fun getUserInfo(): User?

        fun refresh()
    }
}
