/*
 * Declares the view and presenter pair for adding and removing blacklist entries, where the view
 * holds its presenter and is told each outcome by user id.
 */
package xy.ixbero.vvlive.android.ui.user

import xy.ixbero.android.lifecycle.Consumer
import xy.ixbero.android.lifecycle.Startable

interface BlackListContract {
    interface  BlacklistView : Consumer<BlacklistPresenter> {
        fun showAddError(userId: String?, error: Throwable?)

        fun showRemoveError(userId: String?, error: Throwable?)
    }

    interface BlacklistPresenter : Startable {
        fun addBlackList(userId: String)

        fun removeBlackList(userId: String)
    }
}
