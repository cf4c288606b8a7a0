/*
 * Declares the login presenter, which takes a username and password, and the view bound to that
 * presenter.
 */
package xy.ixbero.vvlive.android

import xy.ixbero.android.lifecycle.Startable
import xy.ixbero.android.lifecycle.provider.BaseListListener

interface LoginContract {

    interface Presenter : Startable {
        fun login(username: String, password: String)
    }

    interface View : BaseListListener<Presenter>
}
